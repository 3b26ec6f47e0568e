/*
 * Exercises the standalone test room screen, VideoTestActivity, under Robolectric: joining a named
 * room through its dialog, mute and video toggles, two screens seeing each other, refused
 * permissions and a missing token. connect builds the activity, taps the connect button, finds the
 * dialog's text field by walking its view tree, types the room name and presses the positive
 * button. Tests then wait on the status text, which reads "Connected to <room>" or "Disconnected",
 * and inspect which views each screen's camera track draws into.
 */
package mvp.peekaboo.dev

import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.twilio.video.LocalVideoTrack
import mvp.peekaboo.dev.controller.VideoTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VideoTestActivityTest {

    /**
     * Depth-first: the view itself is checked before its children, and the first EditText found
     * wins; null when the tree holds none.
     */
    private fun editTextIn(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { editTextIn(g.getChildAt(it)) }.firstOrNull() }

    /**
     * setup takes the activity through create, start and resume, so its views and listeners are
     * ready for clicks.
     */
    private fun open(): VideoTestActivity =
            Robolectric.buildActivity(VideoTestActivity::class.java, Intent(app(), VideoTestActivity::class.java)).setup().get()

    /** Opens the test room screen with the camera and microphone granted and asks through its dialog to connect to that room. */
    private fun connect(room: String): VideoTestActivity {
        server.port()
        grantVideoPermissions()
        val activity = open()
        activity.findViewById<View>(R.id.connect_action_fab).performClick()
        // The latest dialog is the one the connect button has just opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editTextIn(dialog.window!!.decorView)!!.setText(room)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    private fun status(activity: VideoTestActivity) = activity.findViewById<TextView>(R.id.video_status_textview).text.toString()

    /** The views the screen's own camera track draws into. */
    private fun ownVideo(activity: VideoTestActivity): Set<Any> = fieldOf<LocalVideoTrack>(activity, "mLocalVideoTrack").renderers.toSet()

    @Test
    fun connectsToNamedRoomTogglesAndDisconnects() {
        val activity = connect("test-room")
        val call = activity.findViewById<View>(R.id.call_in_progress_layout)
        waitUntil { status(activity) == "Connected to test-room" }
        // The call layout shows only once the room is joined.
        assertEquals(View.VISIBLE, call.visibility)
        // Mute and video off go on through the call.
        activity.findViewById<View>(R.id.fab_mute2).performClick()
        activity.findViewById<View>(R.id.fab_videoOff2).performClick()
        // Toggling mute and video must neither end the call nor hide its layout.
        assertEquals(View.VISIBLE, call.visibility)
        activity.findViewById<View>(R.id.fab_disconnect2).performClick()
        waitUntil { status(activity) == "Disconnected" }
        assertEquals(View.GONE, call.visibility)
    }

    @Test
    fun twoScreensInOneRoomDrawEachOthersVideoUntilOneLeaves() {
        // A fresh room name keeps this pair apart from rooms other tests may have left open.
        val room = "room-" + UUID.randomUUID()
        val first = connect(room)
        waitUntil { status(first) == "Connected to $room" }
        val second = connect(room)
        waitUntil { status(second) == "Connected to $room" }
        val firstPrimary = first.findViewById<View>(R.id.primary_video_view)
        val secondPrimary = second.findViewById<View>(R.id.primary_video_view)
        // While both screens are in the room, each camera draws into its own thumbnail and into
        // the other screen's primary view.
        assertEquals(setOf(first.findViewById(R.id.thumbnail_video_view), secondPrimary), ownVideo(first))
        assertEquals(setOf(second.findViewById(R.id.thumbnail_video_view), firstPrimary), ownVideo(second))

        first.findViewById<View>(R.id.fab_disconnect2).performClick()
        waitUntil { status(first) == "Disconnected" }
        // After the first screen leaves, each camera keeps one renderer, its own primary view: the
        // thumbnails are dropped and neither draws on the other screen any more.
        assertEquals(setOf(firstPrimary), ownVideo(first))
        assertEquals(setOf(secondPrimary), ownVideo(second))
    }

    @Test
    fun withoutCameraAndMicrophoneConnectAsksForThemAndMakesNoCall() {
        val activity = open()
        // Nothing is granted here, so the request made while opening is answered with a refusal,
        // which shows the toast.
        val request = answerPermissionRequest(activity, VIDEO_PERMISSIONS.toList(), PackageManager.PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.video_permissions_refused), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.connect_action_fab).performClick()
        // A later tap on connect must neither make a new permission request nor open the room
        // dialog.
        assertFalse(request === shadowOf(activity).lastRequestedPermission)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noTokenForAnEmptyRoomNameTellsTheUser() {
        val activity = connect("")
        // An empty room name gets no token and the user is told by a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to get a token for the room" }
        // The prefix Connect covers any status beginning with it, such as "Connected to", so no
        // join is reported.
        assertFalse(status(activity).startsWith("Connect"))
    }
}
