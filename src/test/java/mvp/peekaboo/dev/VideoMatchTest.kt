/*
 * Drives the home screen's video page under Robolectric through rounds of matching: a search, the
 * offer to confirm, the call, the next match and the hang-up. Each test builds a fresh
 * HomeActivity through videoPage, clicks views by id, and waits until shown reports the expected
 * one of the search, confirmation and call layouts, checking the status text alongside. Matching
 * goes through a server that all tests share, so a room one test leaves waiting can change what a
 * later search meets.
 */
package mvp.peekaboo.dev

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.twilio.video.LocalVideoTrack
import mvp.peekaboo.dev.Utils.ApiServices
import mvp.peekaboo.dev.controller.HomeActivity
import mvp.peekaboo.dev.view.fragments.TwilioFragment
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VideoMatchTest {

    /** The video page of the home screen, for a stored user with that id. */
    private fun videoPage(id: String = UUID.randomUUID().toString(), grant: Boolean = true): TwilioFragment {
        server.port()
        // With grant false the camera and microphone stay ungranted, so a yes on the offer has to
        // ask for them first.
        if (grant) grantVideoPermissions()
        // The id is stored as the phone's user; an empty id sends the search to a route the server
        // does not have.
        storeOnPhone(id, "name")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // single fails the test unless the activity holds exactly one TwilioFragment.
        return home.supportFragmentManager.fragments.single { it is TwilioFragment } as TwilioFragment
    }

    /** The one layout of search, confirmation and call that shows, or null. */
    private fun shown(page: View): Int? = listOf(R.id.match_search, R.id.match_confirmation_layout, R.id.call_in_progress_layout_prod)
            .filter { page.findViewById<View>(it).visibility == View.VISIBLE }.let { assertTrue(it.size <= 1); it.singleOrNull() }

    private fun click(page: View, id: Int) = page.findViewById<View>(id).performClick()

    private fun status(page: View) = page.findViewById<TextView>(R.id.video_status_textview).text.toString()

    /**
     * The search layout may show on the way, so only the confirmation, the end state, is awaited.
     */
    private fun searchToConfirmation(page: View) {
        click(page, R.id.video_match_button)
        waitUntil { shown(page) == R.id.match_confirmation_layout }
    }

    @Test
    fun matchIsConfirmedJoinedLeftForTheNextAndLeft() {
        val page = videoPage().view!!
        // Nothing shows before the first tap.
        assertEquals(null, shown(page))
        click(page, R.id.video_match_button)
        // The search layout shows as soon as the button is tapped, before any answer comes back.
        assertEquals(R.id.match_search, shown(page))
        waitUntil { shown(page) == R.id.match_confirmation_layout }
        // Answer later drops the offer: no layout stays and the status is emptied.
        click(page, R.id.btn_answer_later)
        assertEquals(null, shown(page))
        assertEquals("", status(page))

        searchToConfirmation(page)
        click(page, R.id.yes_button)
        waitUntil { shown(page) == R.id.call_in_progress_layout_prod }
        // The room name after this prefix comes from the match, so only the prefix is checked.
        assertTrue(status(page).startsWith("Connected to room-"))

        click(page, R.id.fab_next_match_prod)
        // The page may already be past the search when this is first checked, so either layout
        // passes this wait.
        waitUntil { shown(page) == R.id.match_search || shown(page) == R.id.match_confirmation_layout }
        waitUntil { shown(page) == R.id.match_confirmation_layout }
        // No clears the page just as answer later does.
        click(page, R.id.no_button)
        assertEquals(null, shown(page))
        assertEquals("", status(page))

        searchToConfirmation(page)
        click(page, R.id.yes_button)
        waitUntil { shown(page) == R.id.call_in_progress_layout_prod }
        click(page, R.id.fab_disconnect_prod)
        // The hang-up finishes on the main looper, which is drained before the layouts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shown(page))
    }

    @Test
    fun matchedPhonesDrawEachOthersVideo() {
        // The server may hold a room another test left waiting; a second search leaves the first
        // phone waiting in a room of its own, which the second phone then joins.
        val first = videoPage()
        searchToConfirmation(first.view!!)
        click(first.view!!, R.id.no_button)
        searchToConfirmation(first.view!!)
        val second = videoPage()
        searchToConfirmation(second.view!!)
        click(first.view!!, R.id.yes_button)
        // Only after both phones say yes does each page show the call.
        click(second.view!!, R.id.yes_button)
        waitUntil { listOf(first, second).all { shown(it.view!!) == R.id.call_in_progress_layout_prod } }
        // Equal status text means both phones are connected to the same room.
        assertEquals(status(first.view!!), status(second.view!!))

        // Each camera track is read from its fragment by reflection and must draw into the other
        // phone's primary view.
        val firstVideo = fieldOf<LocalVideoTrack>(first, "mLocalVideoTrack")
        val secondVideo = fieldOf<LocalVideoTrack>(second, "mLocalVideoTrack")
        assertTrue(firstVideo.renderers.contains(second.view!!.findViewById(R.id.primary_video_view)))
        assertTrue(secondVideo.renderers.contains(first.view!!.findViewById(R.id.primary_video_view)))

        click(second.view!!, R.id.fab_disconnect_prod)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the second phone hangs up, the first phone's camera no longer draws on the second's
        // page.
        assertFalse(firstVideo.renderers.contains(second.view!!.findViewById(R.id.primary_video_view)))
    }

    @Test
    fun yesWithoutCameraAndMicrophoneAsksForThemAndMakesNoCallWhenRefused() {
        val fragment = videoPage(grant = false)
        val page = fragment.view!!
        searchToConfirmation(page)
        click(page, R.id.yes_button)
        // Refusing both permissions shows the refusal toast, keeps the offer on screen and starts
        // no call.
        answerPermissionRequest(fragment.requireActivity(), VIDEO_PERMISSIONS.toList(), PackageManager.PERMISSION_DENIED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app().getString(R.string.video_permissions_refused), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.match_confirmation_layout, shown(page))
    }

    @Test
    fun cancelledSearchHidesAndIgnoresTheLateAnswer() {
        val page = videoPage().view!!
        click(page, R.id.video_match_button)
        // Cancel is tapped while the search request is still out.
        click(page, R.id.cancel_fab2)
        assertEquals(null, shown(page))
        assertEquals("", status(page))
        // The answer is posted to the main thread before its call counts as finished.
        val calls = (ApiServices.retrofit.callFactory() as OkHttpClient).dispatcher()
        // When OkHttp reports no running calls, the late answer is already queued on the main
        // looper; idling runs it, and the page must still show nothing.
        waitUntil { calls.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shown(page))
        assertEquals("", status(page))
    }

    @Test
    fun failedSearchTellsTheUserAndClearsTheStatus() {
        // With no id the server has no such route and answers 404.
        val page = videoPage(id = "").view!!
        click(page, R.id.video_match_button)
        // The failure appears as a toast; afterwards no layout shows and the status is empty.
        waitUntil { ShadowToast.getTextOfLatestToast() == app().getString(R.string.match_search_failed) }
        assertEquals(null, shown(page))
        assertEquals("", status(page))
    }
}
