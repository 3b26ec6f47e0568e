/*
 * Runs a two-step phone sign-in. A phone-number fragment is shown first, and when it reports a
 * number, this activity swaps in a PIN-code fragment that carries that number and country code.
 * When the PIN fragment returns the user's profile as JSON, the profile fields are written to the
 * user-profile preferences file and the app opens profile editing as a fresh task. This activity
 * is the listener for both fragments, so the phone step must set PhoneNumber and CountryCode
 * before changeFragment reads them.
 */
package mvp.peekaboo.dev.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.view.fragments.EnterPinCodeFragment
import mvp.peekaboo.dev.view.fragments.LoginEnterPhoneNumberFragment
import org.json.JSONObject

class PhoneNumberSignInActivity : AppCompatActivity(),
    EnterPinCodeFragment.OnUserDataReceivedFromServerListener,
    LoginEnterPhoneNumberFragment.OnPhoneNumberEnteredListener
{
    companion object {
        private const val TAG = "PhoneNumberSign"
    }
    // When true, a reported phone number moves to the PIN step even if the request flag is not
    // true; only this class can change it.
    var devMode : Boolean = false
        private set
    // These are the bundle keys that carry the phone number and country code into
    // EnterPinCodeFragment's arguments, and the tag given to that fragment in its transaction.
    val PHONE_NUMBER_ARGUMENT_KEY = "PHONE"
    val COUNTRY_CODE_ARGUMENT_KEY = "CODE"
    val TAG_CODE_FRAGMENT         = "CODE_FRAGMENT"

    /*===========================================================================================*/
    //region +Fragments & partials variables
    /*===========================================================================================*/
    val phoneFragment = LoginEnterPhoneNumberFragment()
//endregion
    /*===========================================================================================*/
    val sharedPreferencesFilesKey = SharedPreferencesFilesKey()

    // These hold the values last reported by the phone fragment, which are copied into each new
    // PIN fragment's arguments.
    var PhoneNumber : String = ""
    var CountryCode : String = ""



    /*===========================================================================================*/
    //region +Methods
    /*===========================================================================================*/
    private fun changeFragment() {
        // A new PIN fragment is built on every call, so its arguments always match the current
        // PhoneNumber and CountryCode.
        val bundle = Bundle()
        val fragment = EnterPinCodeFragment()
        bundle.putString(PHONE_NUMBER_ARGUMENT_KEY, PhoneNumber)
        bundle.putString(COUNTRY_CODE_ARGUMENT_KEY, CountryCode)
        fragment.arguments = bundle

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.fragment_container, fragment, TAG_CODE_FRAGMENT)
        // Keeping the replacement on the back stack lets Back return to the phone-number fragment
        // instead of leaving the activity.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    // Shows a dialog built from the given text and also logs the message under TAG.
    private fun presentAlert(title: String?, msg: String?) {
        val builder = AlertDialog.Builder(this)
        if (msg.isNullOrEmpty()) {
            // Message only, without title
            builder.setMessage(msg)
        } else {
            // NORMAL ALERT
            builder.setMessage(msg)
                .setTitle(title)
        }

        builder.create().show()
        Log.i(TAG, msg)
    }
//endregion
    /*===========================================================================================*/
    //region +User Interface
    /*===========================================================================================*/
    private fun setUpWidgets() {
        this.title = "Login with phone number"
        // When the activity is recreated, the fragment manager has already restored the shown
        // fragment, so none is added over it.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragment_container, phoneFragment)
        fragmentTransaction.commit()
    }
//endregion

    /*===========================================================================================*/
    //region +Events handler
    /*===========================================================================================*/
    override fun onDataReceived(profile: JSONObject) {
        Log.i(TAG, profile.toString())

        try {
            val sharedPref = this.getSharedPreferences(sharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            if (sharedPref == null) { return }

            val editor = sharedPref.edit()

            // getString and getBoolean throw when a field is missing or cannot be converted.
            // Because apply runs only after every put, such a failure leaves the stored profile
            // unchanged and jumps straight to the alert.
            editor.putString(StorageVariable.ID_KEY.value, profile.getString("id"))
            editor.putString(StorageVariable.PHONE_KEY.value, profile.getString("phone"))
            editor.putString(StorageVariable.USERNAME_KEY.value, profile.getString("username"))
            editor.putString(StorageVariable.GENDER_KEY.value, profile.getString("gender"))
            editor.putString(StorageVariable.AVATAR_FD_KEY.value, profile.getString("avatarFd"))
            editor.putString(StorageVariable.AGE_KEY.value, profile.getString("age"))
            editor.putBoolean(StorageVariable.IS_LOOKING_FOR_MEN_KEY.value, profile.getBoolean("lookingForMen"))
            editor.putBoolean(StorageVariable.IS_LOOKING_FOR_WOMEN_KEY.value, profile.getBoolean("lookingForWomen"))

            editor.apply()
        } catch (e: Exception) {
            Log.i(TAG, "An error occured ==> ${e.message}")
            e.printStackTrace()
            // After this alert the user stays on the PIN screen, because this path starts no other
            // activity.
            presentAlert("An error occured", "Go back and try sending a new code or you can click on "+resources.getString(R.string.i_did_not_receive_any_code)+" ")

            return
        }

        val intent = Intent(this, EditProfileActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this activity and everything beneath it, so
        // Back from profile editing cannot return to sign-in.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        // This marks a first login for EditProfileActivity, the same flag the splash screen sets
        // when an id is stored without a username.
        intent.putExtra(EditProfileActivity.IS_FIRST_LOGIN_EXTRA_KEY, true)

        startActivity(intent)
        finish()
    }

    override fun onPhoneNumberEntered(phoneNumber: String?, countryCode: String?, isRequestSucceed: Boolean?) {
        println("Event received from Phone fragment")
        println("phone : $phoneNumber - code: $countryCode ; success : $isRequestSucceed")
        // Calling toString on a null argument yields the text "null", so these fields always hold
        // a string.
        PhoneNumber = phoneNumber.toString()
        CountryCode = countryCode.toString()

        // Only an explicit true moves on; false or null keeps the phone fragment shown unless
        // devMode is set.
        if (devMode || (isRequestSucceed == true)) changeFragment()
    }
//endregion
    /*===========================================================================================*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number_sign_in)

        this.setUpWidgets()
    }
}
