package mvp.peekaboo.dev

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import mvp.peekaboo.dev.controller.VideoTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoTestActivityTest {

    private fun editTextIn(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { editTextIn(g.getChildAt(it)) }.firstOrNull() }

    /** Opens the test room screen and asks through its dialog to connect to that room. */
    private fun connect(room: String): VideoTestActivity {
        server.port()
        val activity = Robolectric.buildActivity(VideoTestActivity::class.java, Intent(app(), VideoTestActivity::class.java)).setup().get()
        activity.findViewById<View>(R.id.connect_action_fab).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editTextIn(dialog.window!!.decorView)!!.setText(room)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    @Test
    fun connectsToNamedRoomTogglesAndDisconnects() {
        val activity = connect("test-room")
        val status = activity.findViewById<TextView>(R.id.video_status_textview)
        val call = activity.findViewById<View>(R.id.call_in_progress_layout)
        waitUntil { status.text.toString() == "Connected to test-room" }
        assertEquals(View.VISIBLE, call.visibility)
        // Mute and video off show nothing of their own; the call goes on through them.
        activity.findViewById<View>(R.id.fab_mute2).performClick()
        activity.findViewById<View>(R.id.fab_videoOff2).performClick()
        assertEquals(View.VISIBLE, call.visibility)
        activity.findViewById<View>(R.id.fab_disconnect2).performClick()
        waitUntil { status.text.toString() == "Disconnected" }
        assertEquals(View.GONE, call.visibility)
    }

    @Test
    fun noTokenForAnEmptyRoomNameTellsTheUser() {
        val activity = connect("")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to get a token for the room" }
        assertFalse(activity.findViewById<TextView>(R.id.video_status_textview).text.startsWith("Connect"))
    }
}
