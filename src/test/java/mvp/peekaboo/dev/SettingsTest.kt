/*
 * Runs SettingsActivity against StubServer with the profile id stored on the phone. It loads
 * settings from the server, flips one switch, saves from the menu, and then reads the result back
 * from both the server and the phone. It also checks that a save with no stored id is refused, and
 * that a confirmed logout clears the profile preferences before SignInActivity is opened after a
 * delay.
 */
package mvp.peekaboo.dev

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import mvp.peekaboo.dev.Utils.retrofitCalls.SettingsCalls
import mvp.peekaboo.dev.controller.SettingsActivity
import mvp.peekaboo.dev.controller.SignInActivity
import mvp.peekaboo.dev.model.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * setup() takes the activity through create, start and resume, so the settings load starts
     * before the caller sees it.
     */
    private fun openSettings(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun settingsLoadFromTheServerAndAChangeIsSavedOnServerAndPhone() {
        val id = signUpOnServer("+3363${System.nanoTime() % 10000000}").getString("id")
        storeOnPhone(id, "neo")
        val screen = openSettings()
        // The progress bar is hidden once the load answer has been applied, so the seek bar holds
        // the server's value after this point.
        waitUntil { screen.findViewById<View>(R.id.settings_activity_progressBar).visibility == View.GONE }
        // The server's default distance is 50; the phone has none stored (it reads 0).
        assertEquals(50, screen.findViewById<SeekBar>(R.id.max_distance_seekBar).progress)
        // One click flips messageLikes, and the expected true after saving means it loaded as
        // false.
        screen.findViewById<Switch>(R.id.message_likes_switch).performClick()
        shadowOf(screen).clickMenuItem(R.id.menu_edit_activity_save)
        // The screen finishes only after the save answer arrives, so the server and the phone can
        // be checked once this returns.
        waitUntil { screen.isFinishing }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val onServer = reply { SettingsCalls.fetchSettings(it, id) }.body as UserSettings
        val onPhone = UserSettings.getSettingsFromSharedPreferences(app())
        // Server and phone must agree: messageLikes true, and maxDistance left at the loaded 50.
        assertEquals(listOf(true, 50, true, 50), listOf(onServer.messageLikes, onServer.maxDistance, onPhone.messageLikes, onPhone.maxDistance))
    }

    @Test
    fun savingWithoutAStoredIdIsRefused() {
        // Nothing is stored on the phone here, so the refusal toast is checked at once, with no
        // wait.
        shadowOf(openSettings()).clickMenuItem(R.id.menu_edit_activity_save)
        assertEquals("Only logged users can save settings", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmedLogoutClearsTheProfileAndOpensSignIn() {
        storeOnPhone("some-id", "neo")
        val screen = openSettings()
        screen.findViewById<View>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The logout clears the profile file asynchronously, so this waits for it to become empty.
        waitUntil { profilePrefs().all.isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the screen waits 2 s before leaving
        // The intent is read from the settings screen's shadow, which records the activities that
        // screen started.
        assertEquals(SignInActivity::class.java.name, nextStarted(screen)?.component?.className)
    }
}
