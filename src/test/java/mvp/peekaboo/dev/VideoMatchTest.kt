package mvp.peekaboo.dev

import android.os.Looper
import android.view.View
import android.widget.TextView
import mvp.peekaboo.dev.Utils.ApiServices
import mvp.peekaboo.dev.controller.HomeActivity
import mvp.peekaboo.dev.view.fragments.TwilioFragment
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VideoMatchTest {

    /** The video page of the home screen, for a fresh stored user. */
    private fun videoPage(): View {
        server.port()
        storeOnPhone(UUID.randomUUID().toString(), "name")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        return home.supportFragmentManager.fragments.single { it is TwilioFragment }.view!!
    }

    /** The one layout of search, confirmation and call that shows, or null. */
    private fun shown(page: View): Int? = listOf(R.id.match_search, R.id.match_confirmation_layout, R.id.call_in_progress_layout_prod)
            .filter { page.findViewById<View>(it).visibility == View.VISIBLE }.let { assertTrue(it.size <= 1); it.singleOrNull() }

    private fun click(page: View, id: Int) = page.findViewById<View>(id).performClick()

    @Test
    fun matchIsConfirmedJoinedLeftForTheNextAndLeft() {
        val page = videoPage()
        assertEquals(null, shown(page))
        click(page, R.id.video_match_button)
        assertEquals(R.id.match_search, shown(page))
        waitUntil { shown(page) == R.id.match_confirmation_layout }
        click(page, R.id.yes_button)
        waitUntil { shown(page) == R.id.call_in_progress_layout_prod }
        assertTrue(page.findViewById<TextView>(R.id.video_status_textview).text.startsWith("Connected to room-"))

        click(page, R.id.fab_next_match_prod)
        waitUntil { shown(page) == R.id.match_search || shown(page) == R.id.match_confirmation_layout }
        waitUntil { shown(page) == R.id.match_confirmation_layout }
        click(page, R.id.no_button)
        assertEquals(null, shown(page))

        click(page, R.id.video_match_button)
        waitUntil { shown(page) == R.id.match_confirmation_layout }
        click(page, R.id.yes_button)
        waitUntil { shown(page) == R.id.call_in_progress_layout_prod }
        click(page, R.id.fab_disconnect_prod)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shown(page))
    }

    @Test
    fun cancelledSearchHidesAndIgnoresTheLateAnswer() {
        val page = videoPage()
        click(page, R.id.video_match_button)
        click(page, R.id.cancel_fab2)
        assertEquals(null, shown(page))
        // The answer is posted to the main thread before its call counts as finished.
        val calls = (ApiServices.retrofit.callFactory() as OkHttpClient).dispatcher()
        waitUntil { calls.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shown(page))
    }
}
