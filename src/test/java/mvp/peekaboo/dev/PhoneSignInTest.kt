/*
 * Drives PhoneNumberSignInActivity against StubServer through number entry, the pin fragment, a
 * wrong pin, a resend and the right pin. It also covers rotating on the pin screen and leaving
 * while the number is still being sent. The pins typed are read from the server with
 * server.pinFor, keyed by the number with "+1" in front, which is how the screen is expected to
 * send and store it. Each test gets its own activity from the field initializer.
 */
package mvp.peekaboo.dev

import android.os.Looper
import android.view.View
import android.widget.EditText
import mvp.peekaboo.dev.controller.EditProfileActivity
import mvp.peekaboo.dev.controller.PhoneNumberSignInActivity
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.view.fragments.EnterPinCodeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so touching the lazy
     * server here starts it before the activity below is built.
     */
    init {
        server
    }

    private val screen = Robolectric.buildActivity(PhoneNumberSignInActivity::class.java).setup()
    private val activity = screen.get()

    private fun typePin(pin: String) {
        // The four single-character fields are filled from pin[0..3], so a pin shorter than four
        // characters throws here.
        listOf(R.id.code_char_1, R.id.code_char_2, R.id.code_char_3, R.id.code_char_4).forEachIndexed { i, id ->
            activity.findViewById<EditText>(id).setText(pin[i].toString())
        }
        activity.findViewById<View>(R.id.confirm_code_btn).performClick()
    }

    /** Types a new US number and taps send; returns the number as typed. */
    private fun sendNewNumber(): String {
        // A "6" followed by eight random digits makes a nine-digit number that differs from run to
        // run.
        val number = "6" + Random.nextInt(10000000, 99999999)
        activity.findViewById<EditText>(R.id.phone_number_edit_text).setText(number)
        activity.findViewById<View>(R.id.send_phone_number_btn).performClick()
        return number
    }

    @Test
    fun phoneNumberThenPinSignsInAndOpensEditProfile() {
        val number = sendNewNumber()
        // The send's answer comes back over the network and then through the main looper, so the
        // code fragment's view appears later.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(activity.TAG_CODE_FRAGMENT)?.view != null }
        val phone = "+1$number"

        // Each digit is moved up by one modulo 10, so "4079" becomes "5180" and no position
        // matches the real pin.
        val wrongPin = server.pinFor(phone).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        typePin(wrongPin)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        // A wrong code is expected to clear the first code field and store no user id.
        assertEquals("", activity.findViewById<EditText>(R.id.code_char_1).text.toString())
        assertNull(profilePrefs().getString(StorageVariable.ID_KEY.value, null))

        // Clearing the recorded toasts means the wait below can only be satisfied by a toast shown
        // after the resend.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.resend_code_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Code was sent to you" }

        // The pin is read again after the resend, so whatever the server now holds for this number
        // is what gets typed.
        typePin(server.pinFor(phone))
        waitUntil { profilePrefs().getString(StorageVariable.ID_KEY.value, "")!!.isNotEmpty() }
        assertEquals(phone, profilePrefs().getString(StorageVariable.PHONE_KEY.value, ""))
        // Success is expected to start EditProfileActivity with the first-login flag set.
        val started = nextStarted(activity)!!
        assertEquals(EditProfileActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(EditProfileActivity.IS_FIRST_LOGIN_EXTRA_KEY, false))
    }

    @Test
    fun emptyNumberAsksForCountryAndPhoneThenANumberIsSent() {
        // With the number field empty, the screen refuses to send and shows the required-field
        // toast synchronously, without adding a code fragment.
        activity.findViewById<View>(R.id.send_phone_number_btn).performClick()
        assertEquals(activity.getString(R.string.country_and_phone_required), ShadowToast.getTextOfLatestToast())
        assertNull(activity.supportFragmentManager.findFragmentByTag(activity.TAG_CODE_FRAGMENT))
        activity.findViewById<EditText>(R.id.phone_number_edit_text).setText("2025550143")
        activity.findViewById<View>(R.id.send_phone_number_btn).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(activity.TAG_CODE_FRAGMENT)?.view != null }

        // A rotation keeps the pin screen on top, with no new phone screen over it.
        screen.recreate()
        assertTrue(screen.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is EnterPinCodeFragment)
    }

    @Test
    fun leavingWhileTheNumberIsSentEndsQuietly() {
        val number = sendNewNumber()
        // The server has the number, and its answer waits for the main thread, which leaves first.
        val end = System.currentTimeMillis() + 15000
        // This polls without idling the main looper, so the server receives the number while the
        // screen cannot yet handle the answer. It stops after 15 s.
        while (server.pinFor("+1$number") == null && System.currentTimeMillis() < end) Thread.sleep(20)
        screen.pause().stop().destroy()
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // where the answer arrives
        // The latest toast is still "Please wait", so the answer that lands after destroy shows
        // nothing more and does not crash the run.
        assertEquals("Please wait", ShadowToast.getTextOfLatestToast())
    }
}
