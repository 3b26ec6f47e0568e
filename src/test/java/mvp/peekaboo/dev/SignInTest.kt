/*
 * Covers the entry screens. SplashActivity routes by the stored id and username. SignInActivity
 * shows auto-advancing slides whose timer thread ends with the screen, opens phone sign-in, and
 * exits on a second back press. Facebook sign-in uses a Facebook test account set with
 * AccessToken.setTestAccount, which the @After method clears so that no test inherits an account
 * from another.
 */
package mvp.peekaboo.dev

import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import com.facebook.AccessToken
import mvp.peekaboo.dev.controller.EditProfileActivity
import mvp.peekaboo.dev.controller.HomeActivity
import mvp.peekaboo.dev.controller.PhoneNumberSignInActivity
import mvp.peekaboo.dev.controller.SignInActivity
import mvp.peekaboo.dev.controller.SplashActivity
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.model.UserProfileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Touching the lazy server starts it before any test in this class runs.
     */
    init {
        server
    }

    @After
    fun signOutOfFacebook() {
        AccessToken.setTestAccount(null, null, null, null, null)
    }

    /**
     * Each call builds a fresh splash and advances the main looper one second so its delayed start
     * runs. It returns the intent that the application recorded.
     */
    private fun screenAfterSplash(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return nextStarted()!!
    }

    @Test
    fun splashRoutesByStoredIdAndUsername() {
        // With nothing stored, the splash goes to SignInActivity. An id alone opens
        // EditProfileActivity as a first login, and an id plus a username opens HomeActivity.
        assertEquals(SignInActivity::class.java.name, screenAfterSplash().component!!.className)

        profilePrefs().edit().putString(StorageVariable.ID_KEY.value, "user-1").commit()
        val editProfile = screenAfterSplash()
        assertEquals(EditProfileActivity::class.java.name, editProfile.component!!.className)
        assertTrue(editProfile.getBooleanExtra(EditProfileActivity.IS_FIRST_LOGIN_EXTRA_KEY, false))

        storeOnPhone("user-1", "alice")
        assertEquals(HomeActivity::class.java.name, screenAfterSplash().component!!.className)
    }

    @Test
    fun signInScreenSlidesOpensPhoneSignInAndLeavesOnSecondBack() {
        // Threads alive before the screen exists are recorded, so that only timers started by this
        // screen are checked later.
        val timersBefore = Thread.getAllStackTraces().keys
        val screen = Robolectric.buildActivity(SignInActivity::class.java).setup()
        val activity = screen.get()
        // java.util.Timer names its threads "Timer-" followed by a number, which is how the
        // slides' timer is picked out.
        val timers = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") && it !in timersBefore }
        val pager = activity.findViewById<ViewPager>(R.id.walkthrough_view_pager)
        assertEquals(4, pager.adapter!!.count)
        // The pager starts at slide 0, so reaching slide 1 shows that the timer advanced it.
        waitUntil { pager.currentItem == 1 }

        activity.findViewById<View>(R.id.sign_with_phone_number_button).performClick()
        assertEquals(PhoneNumberSignInActivity::class.java.name, nextStarted(activity)!!.component!!.className)

        // The first back press only shows a toast and keeps the screen open, while the second one
        // finishes it.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.please_press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // The slides' timer ends with the screen.
        screen.pause().stop().destroy()
        timers.forEach { it.join(2000) }
        // Exactly one new timer thread is expected, and it must have ended within the 2 s join.
        assertEquals(listOf(1, 0), listOf(timers.size, timers.count { it.isAlive }))
    }

    @Test
    fun facebookSignInStoresTheServerProfileAndOpensEditProfile() {
        val facebookId = UUID.randomUUID().toString()
        AccessToken.setTestAccount(facebookId, "Ann", "Lee", "ann@example.com", "http://localhost/ann.png")
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.sign_with_facebook_button).performClick()

        var started: Intent? = null
        // The intent is assigned inside the condition because nextStarted removes the recorded
        // intent, so calling it again would return null.
        waitUntil { started = nextStarted(activity); started != null }
        assertEquals(EditProfileActivity::class.java.name, started!!.component!!.className)
        val stored = UserProfileManager.getProfileFromLocalStorage(app())
        assertTrue(stored.id.isNotEmpty())
        assertEquals(facebookId, stored.facebookId)
        // The stored username joins the account's first and last names with a space, and the
        // avatar is the account's picture URL.
        assertEquals("Ann Lee", stored.username)
        assertEquals("http://localhost/ann.png", stored.avatarUrl)
    }

    @Test
    fun facebookButtonWithoutAccountStaysOnSignIn() {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // With no Facebook account, the click should start nothing, and the phone sign-in button
        // stays visible.
        activity.findViewById<View>(R.id.sign_with_facebook_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, nextStarted(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sign_with_phone_number_button).visibility)
    }
}
