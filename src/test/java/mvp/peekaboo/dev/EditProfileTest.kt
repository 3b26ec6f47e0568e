/*
 * Robolectric tests for the profile editing screen. The tests sign users up on the server, store
 * an id on the phone, then fill the form and tap save. They then check that the same values reach
 * the server (fetched with UserProfileCalls), the phone's stored profile and the Firebase member
 * record. Other cases cover the first-login path to home, refused forms, saving after the network
 * comes back, location updates stopping on close, and a gallery picture becoming the avatar.
 */
package mvp.peekaboo.dev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import mvp.peekaboo.dev.Utils.AvatarManager
import mvp.peekaboo.dev.Utils.retrofitCalls.UserProfileCalls
import mvp.peekaboo.dev.controller.EditProfileActivity
import mvp.peekaboo.dev.controller.HomeActivity
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class EditProfileTest {

    /**
     * The first-login extra is what makes a successful save open HomeActivity.
     */
    private fun openFirstLogin(): Activity = Robolectric.buildActivity(EditProfileActivity::class.java,
            Intent(app(), EditProfileActivity::class.java).putExtra(EditProfileActivity.IS_FIRST_LOGIN_EXTRA_KEY, true)).setup().get()

    /**
     * Signs up with a phone number made unique by nanoTime and returns the new user's id.
     */
    private fun signedUp(): String = signUpOnServer("+3364${System.nanoTime() % 10000000}").getString("id")

    @Test
    fun firstLoginSaveSendsTheProfileToServerPhoneAndFirebaseThenOpensHome() {
        val id = signedUp()
        storeOnPhone(id, "")
        // The phone holds age 40 and the server 18, so seeing 18 in the form shows that the
        // server's value wins.
        profilePrefs().edit().putString(StorageVariable.AGE_KEY.value, "40").commit() // the server has 18
        val screen = openFirstLogin()
        val age = screen.findViewById<EditText>(R.id.age_edit_text)
        waitUntil { age.text.toString() == "18" }
        val username = "neo${System.nanoTime()}"
        screen.findViewById<EditText>(R.id.username_edit_text).setText(username)
        age.setText("27")
        screen.findViewById<View>(R.id.save_fab_edit_profile_activity).performClick()
        waitUntil { screen.isFinishing }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, nextStarted(screen)?.component?.className)
        val onServer = reply { UserProfileCalls.fetchProfile(it, id) }.body as UserProfile
        val onPhone = UserProfileManager.getProfileFromLocalStorage(app())
        // Username and age must match on the server and on the phone, and the username in
        // Firebase.
        assertEquals(listOf(username, "27", username, "27", username), listOf(onServer.username, onServer.age,
                onPhone.username, onPhone.age, readFirebase("demo_members/$id/username").value))
    }

    @Test
    fun editOpenedFromTheMainScreenGoesBackAfterSaving() {
        storeOnPhone(signedUp(), "neo")
        val screen = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app(), EditProfileActivity::class.java)).setup().get()
        // Waits for loading to end so that the loaded profile does not overwrite the text set
        // next.
        waitUntil { screen.findViewById<View>(R.id.edit_profile_progress_bar).visibility == View.GONE }
        screen.findViewById<EditText>(R.id.username_edit_text).setText("neo")
        screen.findViewById<View>(R.id.save_fab_edit_profile_activity).performClick()
        waitUntil { screen.isFinishing }
        // Drains every started intent; without the first-login extra, none of them may open home.
        assertTrue(generateSequence { nextStarted(screen) }.none { it.component?.className == HomeActivity::class.java.name })
    }

    @Test
    fun openedOfflineItSavesOnceTheNetworkIsBackAndClosingStopsLocationUpdates() {
        storeOnPhone(signedUp(), "neo")
        profilePrefs().edit().putString(StorageVariable.AGE_KEY.value, "30").commit()
        // With location granted the screen registers one location listener, checked below.
        shadowOf(app() as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val connectivity = shadowOf(app().getSystemService(ConnectivityManager::class.java))
        // The current network is kept so that it can be restored after opening offline.
        val network = app().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app(), EditProfileActivity::class.java)).setup()
        val screen = controller.get()
        val locations = shadowOf(app().getSystemService(LocationManager::class.java))
        assertEquals(1, locations.locationUpdateListeners.size)

        connectivity.setActiveNetworkInfo(network)
        screen.findViewById<View>(R.id.save_fab_edit_profile_activity).performClick()
        waitUntil { screen.isFinishing }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
        // Destroying the activity must remove its location listener.
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    @Test
    fun saveRefusesAnIncompleteFormAndAPhoneWithoutId() {
        storeOnPhone(UUID.randomUUID().toString(), "")
        val screen = openFirstLogin()
        val spinner = screen.findViewById<View>(R.id.edit_profile_progress_bar)
        waitUntil { spinner.visibility == View.GONE }
        // An age of "0" and an empty username are each refused before any request: the spinner
        // stays hidden and no toast appears.
        for ((username, age) in listOf("neo" to "0", "" to "25")) {
            screen.findViewById<EditText>(R.id.username_edit_text).setText(username)
            screen.findViewById<EditText>(R.id.age_edit_text).setText(age)
            screen.findViewById<View>(R.id.save_fab_edit_profile_activity).performClick()
            assertEquals(View.GONE, spinner.visibility) // nothing sent
            assertNull(ShadowToast.getTextOfLatestToast())
        }
        profilePrefs().edit().clear().commit()
        // With the stored profile cleared there is no user id, so save only shows the logged-user
        // toast.
        openFirstLogin().findViewById<View>(R.id.save_fab_edit_profile_activity).performClick()
        assertEquals(app().getString(R.string.only_logged_user_can_apply_changes), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGalleryPictureBecomesTheAvatarOnPhoneServerAndFirebase() {
        val id = signedUp()
        storeOnPhone(id, "neo")
        val screen = openFirstLogin()
        waitUntil { screen.findViewById<View>(R.id.edit_profile_progress_bar).visibility == View.GONE }
        shadowOf(app() as android.app.Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        installPicasso()
        screen.findViewById<View>(R.id.edit_profile_picture_circle_view).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // "Choose from Gallery"
        answerGalleryPick(screen, id)
        waitUntil { AvatarManager.getAvatarUrlCheckerValues(app()) == Pair(true, true) }
        val url = UserProfileManager.getProfileFromLocalStorage(app()).avatarUrl
        assertTrue(url.isNotEmpty())
        val onServer = reply { UserProfileCalls.fetchProfile(it, id) }.body as UserProfile
        // The avatar URL stored on the phone must match the one on the server and in Firebase.
        assertEquals(listOf(url, url), listOf(onServer.avatarUrl, readFirebase("demo_members/$id/avatarUrl").value))
    }
}
