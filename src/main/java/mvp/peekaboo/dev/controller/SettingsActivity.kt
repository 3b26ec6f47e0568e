/*
 * Shows the user's match and notification settings, lets the user edit them, and saves them to a
 * server. In onCreate, the settings are first read from local storage, then the views are wired,
 * then a server fetch starts if the settings have an id. Every control listener writes straight
 * into the shared `settings` object. SettingsCalls reports back through the callback methods,
 * which either fill the controls or fall back to the local copy. Saving sends `settings` as it is,
 * and only a successful save stores the result locally and closes the screen. Logout deletes the
 * local user data and restarts the app at sign-in.
 */
package mvp.peekaboo.dev.controller

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.common.GoogleApiAvailability

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.Utils
import mvp.peekaboo.dev.Utils.retrofitCalls.SettingsCalls
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager
import mvp.peekaboo.dev.model.UserSettings

/**
 * The activity is its own click listener, for the logout button and the location row, and its own
 * SettingsCalls callback receiver, for both the fetch and the update results.
 */
class SettingsActivity : AppCompatActivity(), View.OnClickListener, SettingsCalls.Callbacks {
    val shared = SharedPreferencesFilesKey()
    private lateinit var mContext: Context

    /**
     * Set to true when an update request starts and set back to false only by the two failure
     * callbacks. The success callback finishes the activity instead, so at most one save request
     * is in flight at a time.
     */
    var isSavingToServer: Boolean = false
    /**
     * Working copy of the settings that every control listener edits and saveSettings uploads.
     * Edits reach local storage only after the server confirms a save.
     */
    var settings : UserSettings = UserSettings()
    var mUserProfile: UserProfile = UserProfile()


    private lateinit var mainLayout: ConstraintLayout

    //toolbar views
    private lateinit var myToolbar: Toolbar

    //main layout
    private lateinit var mLogoutButton: Button
    /**
     * Made visible while a fetch or save is running and hidden again by the matching callback.
     */
    private lateinit var mSpinner: ProgressBar
    private lateinit var locationLayout: LinearLayout
    private lateinit var distanceTextView: TextView
    private lateinit var ageRangeText: TextView
    private lateinit var distanceSeekBar: SeekBar
    private lateinit var messageSwitch: Switch
    private lateinit var messageLikeSwitch: Switch
    private lateinit var inAppSoundsSwitch: Switch
    private lateinit var ageMinSeekBar: SeekBar
    private lateinit var ageMaxSeekBar: SeekBar



    private fun configureToolbar() {
        myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initGlobalVars() {
        mContext = this
        // Runs before setUI in onCreate, so mContext is set before any dialog or toast uses it.
        mUserProfile = UserProfileManager.getProfileFromLocalStorage(mContext)
        settings = UserSettings.getSettingsFromSharedPreferences(mContext)
    }

    private val isNetworkAvailable: Boolean
        get() {
            // Evaluated again on every read. It is false when there is no active network, and true
            // only when that network is connected or connecting.
            val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit_activity_save -> {
                saveSettings()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun loadUserSettings() {
        // With no id, no request is made and the spinner stays hidden. The controls then keep
        // their layout defaults, because updateUIWithSettings is never called.
        if(settings.id.isNullOrEmpty()) return
        mSpinner.visibility = View.VISIBLE
        Log.i(TAG, "Fetching settings from server")
        // The result comes back through onSettingsDetailsResponse or onSettingsDetailsFailure on
        // this activity.
        SettingsCalls.fetchSettings(this, settings.id)
    }

    private fun logout() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(true)//you can cancel it by pressing back button
        progressDialog.setMessage("Signing out")
        AlertDialog.Builder(mContext)
                //set title and message
                .setTitle("Confirmation")
                .setMessage(R.string.do_you_really_want_to_logout)
                .setPositiveButton(R.string.yes) { dialog, whichButton ->
                    progressDialog.show()
                    // Deletion runs at once on the UI thread. The 2000 ms delay below only
                    // postpones acting on its result.
                    val isUserDataDeleted = UserProfileManager.deleteUserDatas(mContext)
                    // Created on the UI thread, so the Handler uses the main looper and the
                    // Runnable also runs on the UI thread.
                    Handler().postDelayed(Runnable {
                                if (isUserDataDeleted) {
                                    progressDialog.cancel()
                                    Log.i(TAG, "Disconnected")
                                    val intent = Intent(mContext, SignInActivity::class.java)
                                    // CLEAR_TASK with NEW_TASK leaves sign-in as the only activity
                                    // in the task, so Back cannot return to this screen after
                                    // logout.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    (mContext as Activity).finish()
                                } else{
                                    progressDialog.cancel()
                                    Toast.makeText(mContext, "Failed to logout", Toast.LENGTH_SHORT).show()
                                }
                            }, 2000)
                    // Function will executed after 2 seconds.

                }//setPositiveButton

                .setNegativeButton(R.string.no) { dialog, which -> dialog.dismiss() }
                .show()

    }

    //actions
    private fun saveSettings() {
        // The id check happens before the network check, so a user without an id sees this toast
        // even when offline.
        if(settings.id.isNullOrEmpty()){
            Utils.presentToast(this,"Only logged users can save settings")
            return
        }
        // A tap on save while a request is pending is ignored without any message.
        if (!isSavingToServer) {
            if (isNetworkAvailable) {
                isSavingToServer = true
                mSpinner.visibility = View.VISIBLE
                Utils.presentToast(this, "Saving changes...")
                SettingsCalls.updateSettings(this, settings)
            } else {
                // The flag stays false here, so the user can retry once online.
                showNetworkState()
            }
        }
    }

    /**
     * Must run after setContentView, because every findViewById below depends on the inflated
     * layout.
     */
    private fun setUI() {
        configureToolbar()
        title = "Settings"
        //find views
        mLogoutButton = findViewById<Button>(R.id.btn_logout)
        mSpinner = findViewById<ProgressBar>(R.id.settings_activity_progressBar)
        locationLayout = findViewById<LinearLayout>(R.id.location_layout)
        distanceTextView = findViewById<TextView>(R.id.max_distance_value_text_view)
        ageRangeText = findViewById<TextView>(R.id.between_age_text_view)
        mainLayout = findViewById<ConstraintLayout>(R.id.main_settings_layout)
        distanceSeekBar = findViewById<SeekBar>(R.id.max_distance_seekBar)
        messageSwitch = findViewById<Switch>(R.id.message_switch)
        messageLikeSwitch = findViewById<Switch>(R.id.message_likes_switch)
        inAppSoundsSwitch = findViewById<Switch>(R.id.in_app_sounds_switch)
        ageMinSeekBar = findViewById<SeekBar>(R.id.seekBar_min_age)
        ageMaxSeekBar = findViewById<SeekBar>(R.id.seekBar_max_age)

        //set UI style
        mainLayout.setBackgroundResource(R.drawable.ic_svg_bg_edit_profile)
        // Hidden at start. loadUserSettings shows it again if a fetch begins.
        mSpinner.visibility = View.GONE

        //init listeners
        mLogoutButton.setOnClickListener(this)
        val distanceSeekBarListener = object : SeekBar.OnSeekBarChangeListener {
            // Also fires when updateUIWithSettings sets progress in code, which is why fromUser is
            // ignored. For example, progress 25 sets maxDistance to 25 and the label to "25
            // Miles".
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                settings.maxDistance = progress
                distanceTextView.text = "$progress Miles"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        }

        val ageRangeMaxListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Each age bar writes only its own bound. The label reads both bars, so it stays
                // current whichever one moved.
                settings.ageRangeMax = progress
                //update age range text view
                updateAgeRangeTextView()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        }

        val ageRangeMinListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                settings.ageRangeMin = progress
                //update age range text view
                updateAgeRangeTextView()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        }

        distanceSeekBar.setOnSeekBarChangeListener(distanceSeekBarListener)
        ageMinSeekBar.setOnSeekBarChangeListener(ageRangeMinListener)
        ageMaxSeekBar.setOnSeekBarChangeListener(ageRangeMaxListener)

        locationLayout.setOnClickListener(this)
        // The switch listeners also fire when updateUIWithSettings changes isChecked, which copies
        // the same value back into `settings`.
        messageSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            settings.enableMessages = isChecked
        }

        messageLikeSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            settings.messageLikes = isChecked
        }

        inAppSoundsSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            settings.inAppSounds = isChecked
        }

    }

    private fun showNetworkState() {
        try {
            Log.i(TAG, "Network  available state : " + isNetworkAvailable)
            // The connectivity check is queried twice, once for the log and once for this test. An
            // exception from either is logged and swallowed.
            if (!isNetworkAvailable) {
                Utils.presentToast(this, this.resources.getString(R.string.network_is_not_connected))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            e.printStackTrace()
        }

    }

    private fun updateAgeRangeTextView() {
        // For example, min progress 20 and max progress 35 give "Between 20 - 35".
        ageRangeText.text = "Between " + ageMinSeekBar.progress + " - " + ageMaxSeekBar.progress
    }

    private fun updateUIWithSettings(userSettings: UserSettings) {
        // `settings` is replaced first, so the listeners triggered by the assignments below write
        // into the new object. A SeekBar clamps progress to its max, and the listener then stores
        // that clamped value back into `settings`.
        settings = userSettings
        distanceSeekBar.progress = settings.maxDistance
        messageSwitch.isChecked = settings.enableMessages
        messageLikeSwitch.isChecked = settings.messageLikes
        inAppSoundsSwitch.isChecked = settings.inAppSounds
        ageMinSeekBar.progress = settings.ageRangeMin
        ageMaxSeekBar.progress = settings.ageRangeMax
        mSpinner.visibility = View.GONE
    }

    //************** Override methods
    override fun onClick(v: View?) {
        val id = v?.id
        // Matches by view id. A null view gives a null id, so neither branch runs.
        if(id == locationLayout.id){
            Utils.presentAlert(this,"","Sorry ! Location can't be changed using your current plan")
        }else if(id == mLogoutButton.id){
            logout()
        }
    }

    /**
     * The order matters: the layout must exist before setUI, and the settings id must be loaded
     * before loadUserSettings checks it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initGlobalVars()
        setUI()
        loadUserSettings()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Reuses the edit-profile menu. Its save item is handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_activity_edit_profile, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Only logs the Play Services status code. No action depends on it.
        Log.i(TAG, "isGooglePlayServicesAvailable:" + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext))
        showNetworkState()
    }

    override fun onSettingsDetailsFailure() {
        // Reloads the local copy and shows it, which discards any edits the user made while the
        // fetch was pending.
        settings = UserSettings.getSettingsFromSharedPreferences(mContext)
        updateUIWithSettings(settings)
        mSpinner.visibility = View.GONE
    }

    override fun onSettingsDetailsResponse(response: UserSettings?) {
        // A null response throws a NullPointerException here. A non-null response replaces
        // `settings` and fills every control.
        updateUIWithSettings(response!!)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onUpdatedSettingsBadResponse() {
        Utils.presentToast(this, "Saving settings failed")
        // Cleared so that the next tap on save can send a new request.
        isSavingToServer = false
        mSpinner.visibility = View.GONE

    }

    override fun onUpdatedSettingsFailure(t: Throwable) {
        Utils.presentToast(this, "Saving settings failed")
        Log.e(TAG, "An error occured : " + t.message)
        Log.e(TAG, "Because : " + t.cause)
        isSavingToServer = false
        mSpinner.visibility = View.GONE
    }

    override fun onUpdatedSettingsResponse(response: UserSettings?) {
        Utils.presentToast(this, "Saved")
        // The server's returned copy, not the local `settings`, is what gets stored. The activity
        // then closes, so the saving flag is never reset.
        UserSettings.storeOnPhone(mContext,response!!)
        finish()
    }

    companion object {
        private val TAG = "SettingsActivity"
    }

}
