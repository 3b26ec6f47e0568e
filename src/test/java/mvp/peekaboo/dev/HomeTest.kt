/*
 * Robolectric tests for the home screen's pager and pages, the help screen and the report sheet
 * during a call. shownPage checks which pager page is current and returns the single page fragment
 * marked visible to the user. Other tests tap buttons and check the next started activity, run the
 * gallery avatar flow with a denied and then a granted permission, and go from a match search
 * through confirmation to a call.
 */
package mvp.peekaboo.dev

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import mvp.peekaboo.dev.Utils.retrofitCalls.UserProfileCalls
import mvp.peekaboo.dev.controller.EditProfileActivity
import mvp.peekaboo.dev.controller.HelpActivity
import mvp.peekaboo.dev.controller.HomeActivity
import mvp.peekaboo.dev.controller.SettingsActivity
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager
import mvp.peekaboo.dev.view.fragments.MainScreenFragment
import mvp.peekaboo.dev.view.fragments.MessagingFragment
import mvp.peekaboo.dev.view.fragments.ReportUserModal
import mvp.peekaboo.dev.view.fragments.TwilioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun home(): HomeActivity {
        // Each call stores a new random id, so every home belongs to a fresh phone user.
        storeOnPhone(UUID.randomUUID().toString(), "name")
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Checks the pager shows that page and returns its fragment (of the pager's pages, only it is marked as seen by the user). */
    private fun <T : Fragment> shownPage(home: HomeActivity, index: Int, page: Class<T>): T {
        // Lets posted page changes finish before the pager is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(index, home.findViewById<ViewPager>(R.id.home_view_pager).currentItem)
        // single fails if no page, or more than one, is marked visible.
        return page.cast(home.supportFragmentManager.fragments.single { it.id == R.id.home_view_pager && it.userVisibleHint })
    }

    @Test
    fun opensOnVideoPageWhoseButtonsSwitchToMainAndMessaging() {
        val home = home()
        // Home opens on page 1, the video page.
        val video = shownPage(home, 1, TwilioFragment::class.java).view!!
        video.findViewById<View>(R.id.messaging_activity_btn).performClick()
        shownPage(home, 2, MessagingFragment::class.java)
        // The same video view is used again after the pager has moved away from it.
        video.findViewById<View>(R.id.main_activity_btn).performClick()
        shownPage(home, 0, MainScreenFragment::class.java)
    }

    @Test
    fun mainPageShowsUsernameAndOpensSettingsEditProfileAndHelp() {
        val home = home()
        home.findViewById<View>(R.id.main_activity_btn).performClick()
        val main = shownPage(home, 0, MainScreenFragment::class.java).view!!
        // The main page shows the username with an "@" prefix.
        assertEquals("@name", main.findViewById<TextView>(R.id.username_text_view).text.toString())
        for ((button, screen) in listOf(R.id.settings_button to SettingsActivity::class.java,
                R.id.main_activity_btn_to_profile to EditProfileActivity::class.java, R.id.help_btn to HelpActivity::class.java)) {
            main.findViewById<View>(button).performClick()
            assertEquals(screen.name, nextStarted()!!.component!!.className)
        }
    }

    @Test
    fun mainPageAvatarFromTheGalleryGoesToPhoneServerAndFirebase() {
        val id = signUpOnServer("+3365${System.nanoTime() % 10000000}").getString("id")
        storeOnPhone(id, "name")
        installPicasso()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.onFragmentIndexSelected(0)
        val picture = shownPage(home, 0, MainScreenFragment::class.java).view!!.findViewById<View>(R.id.profile_image)
        // Denied first, then granted: the denial shows the toast, and the grant leaves the picker
        // request pending.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            picture.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // "Choose from Gallery"
            answerPermissionRequest(home, listOf(Manifest.permission.READ_EXTERNAL_STORAGE), answer)
            if (answer == PackageManager.PERMISSION_DENIED) assertEquals("You should allow permissions before continue", ShadowToast.getTextOfLatestToast())
        }
        // The started activity wraps the pick intent in EXTRA_INTENT; it must be a pick of any
        // image type.
        val pick = shadowOf(home).peekNextStartedActivityForResult().intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_PICK, "image/*"), listOf(pick.action, pick.type))
        answerGalleryPick(home, id)
        // Waits until the server holds an avatar before comparing the three copies.
        waitUntil { (reply { UserProfileCalls.fetchProfile(it, id) }.body as UserProfile).avatarUrl.isNotEmpty() }
        val url = UserProfileManager.getProfileFromLocalStorage(app()).avatarUrl
        assertEquals(listOf(url, url), listOf((reply { UserProfileCalls.fetchProfile(it, id) }.body as UserProfile).avatarUrl,
                readFirebase("demo_members/$id/avatarUrl").value))
    }

    @Test
    fun helpShowsItsTextAndUpCloses() {
        val help = Robolectric.buildActivity(HelpActivity::class.java, Intent(app(), HelpActivity::class.java)).setup().get()
        assertTrue(shownTexts(help.window.decorView).contains(help.getString(R.string.help_text)))
        val toolbar = help.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        assertTrue(help.isFinishing)
    }

    @Test
    fun reportDuringCallOpensReportSheetThatCancelCloses() {
        server.port()
        // With permissions granted, "yes" joins the room directly, with no permission request.
        grantVideoPermissions()
        val video = shownPage(home(), 1, TwilioFragment::class.java)
        val view = video.view!!
        view.findViewById<View>(R.id.video_match_button).performClick()
        // The search must end in the confirmation layout before "yes" can be tapped.
        waitUntil { view.findViewById<View>(R.id.match_confirmation_layout).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.yes_button).performClick()
        waitUntil { view.findViewById<View>(R.id.call_in_progress_layout_prod).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.fab_report_user_prod).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The report sheet is the fragment's only child fragment.
        val sheet = video.childFragmentManager.fragments.single() as ReportUserModal
        assertTrue(sheet.dialog!!.isShowing)
        sheet.dialog!!.findViewById<View>(R.id.tv_cancel_report_user).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isAdded)
        // Cancel removes the sheet and leaves no child fragments.
        assertTrue(video.childFragmentManager.fragments.isEmpty())
    }
}
