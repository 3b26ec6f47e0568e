/*
 * Lets a signed-in user edit their profile (username, age, gender, interest switches and picture),
 * sending changes to a REST backend and to Firebase. onCreate loads the locally stored profile,
 * asks for fine location so one GPS fix can be sent to the server, binds the views, then fills the
 * form from local storage when offline or from UserProfileCalls when online. Results from the
 * network helpers come back through the Callbacks interfaces this activity implements. A new
 * picture from the camera or gallery arrives in onActivityResult, is uploaded to Firebase Storage
 * as JPEG, and its download URL goes to updateAvatar. The flags isFetchingFromServer and
 * isSavingToServer keep a save from starting while a fetch or another save is running.
 */
package mvp.peekaboo.dev.controller

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.perf.FirebasePerformance
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.Utils
import mvp.peekaboo.dev.Utils.retrofitCalls.LocationCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.ProfileEditionCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.UserProfileCalls
import mvp.peekaboo.dev.controller.base.EditableProfileActivity
import mvp.peekaboo.dev.model.FireUser
import mvp.peekaboo.dev.model.UpdateLocationResponse
import mvp.peekaboo.dev.model.UserPosition
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager

/**
 * Implements every listener and callback interface it uses, so `this` is handed to the retrofit
 * call helpers, the views and the spinner as the single receiver of their events.
 */
class EditProfileActivity : EditableProfileActivity(), AdapterView.OnItemSelectedListener,
        LocationCalls.Callbacks, ProfileEditionCalls.Callbacks,
        View.OnClickListener, UserProfileCalls.Callbacks {

    private lateinit var profileCircleImageView: CircleImageView
    private lateinit var username_text: EditText
    private lateinit var age_text: EditText
    private lateinit var lookingForMenSwitch: Switch
    private lateinit var lookingForWomenSwitch: Switch
    private lateinit var genderSpinner: Spinner
    /**
     * ProgressBar for loading and saving the form as a whole; despite the name, the gender Spinner
     * is genderSpinner.
     */
    private lateinit var mSpinner: ProgressBar
    /**
     * ProgressBar shown over the profile picture while an image is loading or uploading.
     */
    private lateinit var mPictureSpinner: ProgressBar
    private lateinit var locationManager: LocationManager

    /**
     * Set in saveToRemoteServer and cleared in updateUIAtRequestResponseOrFailure; while true,
     * saveProfile returns at once, so a second tap cannot start a parallel update.
     */
    private var isSavingToServer: Boolean = false
    /**
     * Read from the launching intent in onCreate. When true, the up button is hidden, back is
     * refused, and a successful save opens HomeActivity.
     */
    private var isFirstLogin: Boolean = false
    /**
     * Gallery pick of the current picture. updateImageSource clears it for camera shots, and the
     * upload success handler uses it to choose which source to show again.
     */
    private var imageUri: Uri? = null
    /**
     * Absolute path of the temp file created for a camera capture, filled by createImageFile and
     * decoded in setPictureFromCamera; cleared when a gallery image is used.
     */
    private var mCurrentPhotoPath = ""
    /**
     * True from getProfileFromServer until onProfileDetailsResponse or onProfileDetailsFailure;
     * saveProfile refuses to save meanwhile so the reply cannot overwrite edits mid-save.
     */
    private var isFetchingFromServer = false

    // Define a listener that responds to location updates
    private lateinit var locationListener: LocationListener

    /**
     * Always GPS_PROVIDER, set in initGlobalVars.
     */
    private lateinit var locationProvider : String

    private lateinit var myToolbar: Toolbar
    private lateinit var mainLayout: LinearLayout
    private lateinit var mContext: Context
    private lateinit var mFabSaveProfile: FloatingActionButton

    /**
     * Returns the layout resource for this screen.
     */
    public override fun getLayoutId(): Int = R.layout.activity_edit_profile

    /**
     * Offers three choices in a dialog: camera, gallery or cancel. Comparing options[item] to
     * options[n] is the same as comparing the tapped index, because the labels are distinct.
     */
    private fun addOrChangeProfilePicture() {
        val options
                = arrayOf<CharSequence>("Take photo", "Choose from Gallery", "Cancel")
        val builder = AlertDialog.Builder(this)
        var title = "Add photo"
        // The title reads "Change picture" only when the profile already has a non-empty avatar
        // URL; otherwise it stays "Add photo".
        if (mUserProfile.avatarUrl != null && mUserProfile.avatarUrl!!.isNotEmpty()) {
            title = "Change picture"
        }
        builder.setTitle(title)
        builder.setItems(options) { dialog, item ->
            if (options[item] == options[0]) {
                getImageFromCamera()
            } else if (options[item] == options[1]) {
                getImageFromGallery()
            } else if (options[item] == options[2]) {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * If fine location is already granted, location updates start right away. Otherwise the
     * permission is requested, and onRequestPermissionsResult calls getUserLocation on a grant.
     * The rationale toast appears only when the system reports that explanation is advised.
     */
    private fun checkLocationPermission() {
        val permission: Int = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.i(EditProfileActivity.TAG, "Permission is not granted for location")
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.presentToast(mContext,
                        "We use your location data to find best matches around you.")
            }
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    EditProfileActivity.MY_PERMISSIONS_REQUEST_LOCATION_FINE)
        } else {
            Log.i(EditProfileActivity.TAG, "Permission granted for location fine")
            getUserLocation()
        }
    }
    /**
     * Must run after isFirstLogin is read, because configureToolbar decides on the up button from
     * it.
     */
    private fun bindUIViews() {
        this.configureToolbar()
        mFabSaveProfile = findViewById(R.id.save_fab_edit_profile_activity)
        mPictureSpinner = findViewById(R.id.picture_progress_bar)
        mSpinner = findViewById(R.id.edit_profile_progress_bar)
        mSpinner.visibility = View.GONE
        profileCircleImageView = findViewById(R.id.edit_profile_picture_circle_view)
        username_text = findViewById(R.id.username_edit_text)
        age_text = findViewById(R.id.age_edit_text)
        lookingForMenSwitch = findViewById(R.id.looking_for_men_switch)
        lookingForWomenSwitch = findViewById(R.id.looking_for_women_switch)
        genderSpinner = findViewById(R.id.gender_spinner)
        mainLayout = findViewById(R.id.edit_profile_main_linear_layout)
        mainLayout.setBackgroundResource(R.drawable.ic_svg_bg_edit_profile)

        profileCircleImageView.setOnClickListener(this)

        // These two listeners keep at least one interest switch on. Example: women is on and men
        // is off; the user turns women off, so men is forced on. Setting the other switch on calls
        // its listener with interested true, which does nothing, so the two listeners never loop.
        lookingForWomenSwitch.setOnCheckedChangeListener { _, interested ->
            if (!interested && !lookingForMenSwitch.isChecked) {
                lookingForMenSwitch.isChecked = !interested
            }
        }
        lookingForMenSwitch.setOnCheckedChangeListener { _, interested ->
            if (!interested && !lookingForWomenSwitch.isChecked) {
                lookingForWomenSwitch.isChecked = !interested
            }
        }

        // updateUIWith selects position 1 for "Woman" and position 0 for anything else, so the
        // genders array must keep that order.
        val adapter = ArrayAdapter.createFromResource(this,
                R.array.genders, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.setAdapter(adapter)
        mFabSaveProfile.setOnClickListener(this)
        // onItemSelected copies the chosen label into mUserProfile.gender, so saveProfile does not
        // have to read the spinner.
        genderSpinner.onItemSelectedListener = this
    }

    /**
     * Sets the toolbar as the action bar. The up arrow is enabled only for users who are not on
     * their first login, so a new user cannot leave the form from the toolbar.
     */
    private fun configureToolbar() {
        this.myToolbar = findViewById(R.id.my_toolbar)
        this.setSupportActionBar(this.myToolbar)
        if (this.isFirstLogin) {
            // The user is newly created so don't show back button
            // Force them to fill the form and save it the come back to dashboard
        } else {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory. The name
     * starts with "JPEG_" and a yyyyMMdd_HHmmss timestamp, and createTempFile adds random
     * characters. Its path is recorded in mCurrentPhotoPath for later decoding; an IOException
     * propagates to the caller.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        ).apply {
            // Save a file: path for use with ACTION_VIEW intents
            mCurrentPhotoPath = absolutePath
        }
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE. Otherwise it creates the target
     * file and passes a FileProvider URI as EXTRA_OUTPUT, so the camera writes the full-size photo
     * into that file instead of returning it in the result intent.
     */
    private fun getImageFromCamera() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a Camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    this.createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.i(EditProfileActivity.TAG, ex.message)
                    ex.printStackTrace()
                    null
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    try {
                        // getUriForFile throws when the authority or file location is not
                        // configured for the provider; the catch below turns that into an alert
                        // instead of a crash.
                        val photoURI: Uri = FileProvider.getUriForFile(this@EditProfileActivity,
                                "com.example.android.fileprovider", photoFile)

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        Log.i(EditProfileActivity.TAG, "PhotoURI ==> $photoURI")
                        startActivityForResult(takePictureIntent,
                                EditProfileActivity.REQUEST_CAMERA_CHECK)
                    } catch (e: Exception) {
                        Log.w(EditProfileActivity.TAG, "Error ==> ${e.message}")
                        Utils.presentAlert(this@EditProfileActivity, "An error occured",
                                "An error occured wen updating your photo. Retry please !")
                    }
                } else {
                    Log.w(EditProfileActivity.TAG, "Error ==> Photo was not created")
                    Utils.presentAlert(applicationContext, "An error occured",
                            "An error occured wen updating your photo. Retry please !")
                }
            }
        }
    }

    /**
     * Needs READ_EXTERNAL_STORAGE. Without it, the permission is requested, and
     * onRequestPermissionsResult calls this method again once it is granted. The picked image
     * comes back in onActivityResult under PICK_IMAGE_CHECK.
     */
    private fun getImageFromGallery() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.type = "image/*"
            intent.putExtra("scale", true)
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString())
            startActivityForResult(Intent.createChooser(intent, "Select your picture"),
                    EditProfileActivity.PICK_IMAGE_CHECK)
        } else {
            this.requestPermissionToReadExternalStorage()
        }
    }

    /**
     * Starts the profile download; the reply is handled by onProfileDetailsResponse or
     * onProfileDetailsFailure, and both clear isFetchingFromServer again.
     */
    private fun getProfileFromServer() {
        UserProfileCalls.fetchProfile(this, mUserProfile.id)
        isFetchingFromServer = true
    }

    /**
     * Asks for GPS updates every 500 ms with no minimum distance. sendLocationToServer unregisters
     * the listener after the first fix, so one position is sent per registration. A
     * SecurityException from a missing permission is only logged.
     */
    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        try {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(locationProvider, 500L,
                    0.0f, locationListener)
        } catch (e: SecurityException){
            Log.e(EditProfileActivity.TAG,
                    resources.getString(R.string.permission_not_granted_to_use_location))
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(EditProfileActivity.TAG, "An error occured : ${e.message}")
            Log.e(EditProfileActivity.TAG, "Because : ${e.cause}")
            e.printStackTrace()
        }
    }

    /**
     * Must be the first step of onCreate: it sets mContext and loads mUserProfile from local
     * storage, and every later step reads these.
     */
    private fun initGlobalVars() {
        this.mContext = this
        this.mUserProfile = UserProfileManager.getProfileFromLocalStorage(mContext)
        /**
         * Location update
         */
        this.locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        this.locationProvider = LocationManager.GPS_PROVIDER
        // Each fix goes to sendLocationToServer. The provider callbacks only log, and status
        // changes are ignored.
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                sendLocationToServer(location)
            }
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

            }
            override fun onProviderEnabled(provider: String) {
                Log.i(EditProfileActivity.TAG, "onProviderEnabled: $provider")
            }
            override fun onProviderDisabled(provider: String) {
                Log.e(EditProfileActivity.TAG, "onProviderDisabled: $provider")
            }
        }
    }

    /**
     * Three outcomes. With no profile id, both progress bars are hidden and the form stays empty.
     * With an id but no network, the form is filled from local storage. With an id and a network,
     * the server is queried, and the progress bars stay until a profile callback arrives. The
     * performance trace stops when this method returns, so it does not cover waiting for that
     * reply.
     */
    private fun populateFields() {
        val myTrace = FirebasePerformance.getInstance().newTrace("test_trace")
        myTrace.start()
        mSpinner.visibility = View.VISIBLE
        mPictureSpinner.visibility = View.VISIBLE
        if (null == mUserProfile.id || (mUserProfile.id!!).isEmpty()) {
            // User is new !! Nothing to load, so the spinners go.
            mSpinner.visibility = View.GONE
            mPictureSpinner.visibility = View.GONE
        } else {
            // Regular user => Load from server
            this.showUserPicture()
            if (!isNetworkConnected()) {
                // Don't have internet connection to retrieve data
                // So just retrieve stored local values and display them
                updateUIWithLocalDatas()
                mSpinner.visibility = View.GONE
                mPictureSpinner.visibility = View.GONE
            } else {
                // Internet is available so retrieve server updated values
                this.getProfileFromServer()
            }
        }
        myTrace.stop()
    }

    /**
     * The answer arrives in onRequestPermissionsResult under request code 3.
     */
    private fun requestPermissionToReadExternalStorage() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                EditProfileActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
    }

    /**
     * Called only after the server confirmed the save. Stores the profile on the phone and writes
     * the username to demo_members/<id>/username in Firebase. For a first login it opens
     * HomeActivity with CLEAR_TOP, and in every case the screen is finished.
     */
    private fun saveLocally() {
        // Save locally
        UserProfileManager.storeInPhone(mContext, this.mUserProfile)
        // Save on FireBase
        database.child("demo_members").child(this.mUserProfile.id)
                .child("username").setValue(this.mUserProfile.username)
        try {
            if (isFirstLogin) {
                Intent(this@EditProfileActivity, HomeActivity::class.java).also { mainActivityIntent ->
                    mainActivityIntent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(mainActivityIntent)
                }
            }
            finish()
        } catch (e: Exception) {
            // Any exception while leaving goes to HomeActivity whatever isFirstLogin is, so the
            // user is not left on the form.
            Intent(this@EditProfileActivity, HomeActivity::class.java).also { mainActivityIntent ->
                mainActivityIntent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(mainActivityIntent)
            }
            finish()
        }
    }

    /**
     * Checks run in this order: the profile must have an id, no save may be running, and the
     * network must be up. Then the form is validated, and a fetch in progress blocks the request.
     * Gender is not read here because onItemSelected already stored it.
     */
    private fun saveProfile() {
        val theId = this.mUserProfile.id
        if (theId == null || theId.isEmpty()) {
            Utils.presentToast(this, getString(R.string.only_logged_user_can_apply_changes))
        } else {
            /**
             * Well let's check every thing before Saving
             */
            if (isSavingToServer) {
                // Wait it's busy
                return
            } else {
                /**
                 * Checking background operation status
                 */
                if (!isNetworkConnected()) {
                    Utils.presentToast(this,
                            "No Internet connection. Connect to network and retry")
                    this.showNoNetworkToast()
                    return
                }
            }
            /**
             * Checking data integrity
             */
            var isFormValid = true
            // Username and age must be non-empty and age a positive number that fits an Int. Otherwise
            // the save stops without a message.
            if (!(username_text.text.isNotEmpty() && age_text.text.isNotEmpty()
                            && (age_text.text.toString().toIntOrNull() ?: 0) > 0)) {
                isFormValid = false
            }
            if (!isFormValid) {
                return
            }
            // The edits are copied into mUserProfile before the fetch check. If a fetch is
            // running, they stay in memory but are replaced when onProfileDetailsResponse assigns
            // the server profile.
            mUserProfile.username = username_text.text.toString()
            mUserProfile.age = age_text.text.toString()
            mUserProfile.lookingForMen = lookingForMenSwitch.isChecked
            mUserProfile.lookingForWomen = lookingForWomenSwitch.isChecked
            /******************* Start saving data ************************/
            if (!isFetchingFromServer) {
                this.saveToRemoteServer()
            } else {
                Utils.presentToast(mContext, "Wait, a process is already running")
            }
        }
    }

    /**
     * The progress bar and flag stay set until one of the onUpdatedProfile callbacks calls
     * updateUIAtRequestResponseOrFailure.
     */
    private fun saveToRemoteServer() {
        mSpinner.visibility = View.VISIBLE
        isSavingToServer = true
        ProfileEditionCalls.updateProfile(this, mUserProfile)
    }

    /**
     * Coordinates are sent as decimal strings; a latitude of 48.8566 becomes "48.8566".
     * removeUpdates comes after the request, so if updateUserLocation throws, the listener stays
     * registered until onDestroy removes it.
     */
    private fun sendLocationToServer(newLocation: Location) {
        val location = UserPosition()
        location.id = mUserProfile.id
        location.latitude = newLocation.latitude.toString()
        location.longitude = newLocation.longitude.toString()
        try {
            LocationCalls.updateUserLocation(this, location)
            // Remove the listener you previously added
            locationManager.removeUpdates(locationListener)
        } catch (e: Exception) {
            Log.e(EditProfileActivity.TAG, "An error occured : ${e.message}")
            Log.e(EditProfileActivity.TAG, "Because : ${e.cause}")
            e.printStackTrace()
        }
    }

    /**
     * Decodes in two passes to limit memory. The first pass reads only the size, and the second
     * subsamples to the view size. Example: a 4000x3000 photo and a 400x400 view give min(10, 7) =
     * 7. BitmapFactory rounds inSampleSize down to a power of two, 4, and decodes about 1000x750.
     */
    private fun setPictureFromCamera() {
        mPictureSpinner.visibility = View.VISIBLE
        try {
            // There isn't enough memory to open up more than a few camera photos
            // So pre-scale the target bitmap into which the file is decoded
            // Get the size of the ImageView
            val targetW: Int = profileCircleImageView.width
            val targetH: Int = profileCircleImageView.height
            // Get the size of the bitmap
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(mCurrentPhotoPath, options)
            val photoW: Int = options.outWidth
            val photoH: Int = options.outHeight
            // Determine how much to scale down the image
            val scaleFactor: Int = Math.min(photoW / targetW, photoH / targetH)
            // Decode the image file into a Bitmap sized to fill the view
            options.apply {
                inJustDecodeBounds = false
                inSampleSize = scaleFactor
                inPurgeable = true
            }
            // decodeFile returns null when the file cannot be decoded, and then nothing is
            // uploaded. updateImageSource(true) clears imageUri so the upload handler shows the
            // picture again from the file.
            BitmapFactory.decodeFile(mCurrentPhotoPath, options)?.also { bitmap ->
                this.updateImageSource(true)
                this.uploadImageToFireBaseCloud(bitmap)
            }
        } catch (e: Exception) {
            Log.e(EditProfileActivity.TAG, "Exception on setPictureFromCamera() ==> ${e.message}")
            e.printStackTrace()
        } finally {
            // Hides the picture progress bar whether decoding succeeded or threw.
            mPictureSpinner.visibility = View.GONE
        }
    }

    /**
     * Returns early on a null or empty URL. Both listener methods return false, so Glide still
     * puts the image, or the error drawable, into the view; they only hide the progress bar.
     */
    private fun showPictureFromUrl(url: String?) {
        if (null == url || url.isEmpty()) {
            Log.e(EditProfileActivity.TAG, "Can show picture because the url is empty")
            return
        }
        mPictureSpinner.visibility = View.VISIBLE
        GlideApp.with(this@EditProfileActivity).load(url)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        mPictureSpinner.visibility = View.GONE
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        mPictureSpinner.visibility = View.GONE
                        return false
                    }
                })
                .placeholder(R.drawable.img_empty_profile_picture)
                .error(R.drawable.img_empty_profile_picture)
                .into(profileCircleImageView)
    }

    /**
     * Shows the locally known avatar first, then reads the user's Firebase record once. A
     * different non-empty URL there replaces the local one and is loaded. If only the local URL is
     * set, it is written to Firebase. If the record is missing, storeUserToFirebase creates it.
     */
    private fun showUserPicture() {
        mPictureSpinner.visibility = View.VISIBLE
        val userFoundAvatarUrl = mUserProfile.avatarUrl
        if (userFoundAvatarUrl.length > 0) {
            this.showPictureFromUrl(this.mUserProfile.avatarUrl)
        }
        database.child("demo_members").child(this.mUserProfile.id)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(fireUserSnapshot: DataSnapshot) {
                        if (fireUserSnapshot.exists()) {
                            // The !! throws if the existing snapshot cannot be mapped to a
                            // FireUser.
                            val fbUser = fireUserSnapshot.getValue(FireUser::class.java)!!
                            val avatarUrl = fbUser.avatarUrl
                            val firebaseHasAvatar = avatarUrl.length > 0
                            val avatarMustChange = firebaseHasAvatar && avatarUrl != mUserProfile.avatarUrl
                            if (avatarMustChange) {
                                mUserProfile.avatarUrl = fbUser.avatarUrl
                                this@EditProfileActivity.showPictureFromUrl(mUserProfile.avatarUrl)
                            }
                            if (mUserProfile.avatarUrl.length > 0 && fbUser.avatarUrl.isEmpty()) {
                                database.child("demo_members").child(mUserProfile.id)
                                        .child("avatarUrl")
                                        .setValue(mUserProfile.avatarUrl)
                                        .addOnSuccessListener {
                                            Log.i(EditProfileActivity.TAG, "User ${fbUser.id}'s avatar URL successfully updated on FireBase")
                                        }
                            }
                        } else {
                            Log.w(EditProfileActivity.TAG, "User don't exists on FireBase")
                            storeUserToFirebase()
                            mPictureSpinner.visibility = View.GONE
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        mPictureSpinner.visibility = View.GONE
                    }
                })
    }

    /**
     * Checks again that the record is absent before writing, so a record created in between is not
     * overwritten. It then stores a full FireUser built from mUserProfile. A cancelled read is
     * ignored.
     */
    private fun storeUserToFirebase() {
        database.child("demo_members").child(mUserProfile.id)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(fireUserSnapshot: DataSnapshot) {
                        if (!fireUserSnapshot.exists()) {
                            // lastSeenAt is the current time in epoch milliseconds, stored as a
                            // string.
                            val user = FireUser(
                                    id = mUserProfile.id,
                                    phoneNumber = mUserProfile.phoneNumber,
                                    firstname = mUserProfile.firstname,
                                    lastName = mUserProfile.lastName,
                                    username = mUserProfile.username,
                                    gender = mUserProfile.gender,
                                    age = mUserProfile.age,
                                    avatarUrl = mUserProfile.avatarUrl,
                                    lookingForMen = mUserProfile.lookingForMen,
                                    lookingForWomen = mUserProfile.lookingForWomen,
                                    facebookId = mUserProfile.facebookId,
                                    lastSeenAt = Date().time.toString()
                            )
                            database.child("demo_members").child(mUserProfile.id).setValue(user)
                                    .addOnSuccessListener {
                                        Log.i(EditProfileActivity.TAG, "User mUserProfile successfully added to Firebase")
                                    }
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
    }

    /**
     * Keeps only the latest picture source. Passing true clears the gallery URI, and passing false
     * clears the camera file path. The upload success handler depends on exactly one of them being
     * set.
     */
    private fun updateImageSource(isCameraPicture: Boolean) {
        if (isCameraPicture) {
            imageUri = null
        } else {
            mCurrentPhotoPath = ""
        }
    }

    /**
     * Shared end step for every save outcome and for updateUIWith: allows saving again and hides
     * the form progress bar.
     */
    private fun updateUIAtRequestResponseOrFailure() {
        isSavingToServer = false
        mSpinner.visibility = View.GONE
    }

    /**
     * Replaces mUserProfile with the given profile and fills the form from it, then clears the
     * saving state. Setting the switches calls their listeners. If the profile has both interests
     * false, setting men to false finds women off and turns women back on, so the form shows women
     * on and men off.
     */
    private fun updateUIWith(profile: UserProfile) {
        mUserProfile = profile
        username_text.setText(this.mUserProfile.username)
        age_text.setText(mUserProfile.age)
        lookingForWomenSwitch.isChecked = mUserProfile.lookingForWomen
        lookingForMenSwitch.isChecked = mUserProfile.lookingForMen
        mUserProfile.avatarUrl = mUserProfile.avatarUrl
        // Select wanted Gender
        val gender = mUserProfile.gender
        // Only the exact text "Woman" selects position 1; null, empty, "woman" or any other value
        // selects position 0.
        if ((gender == null) || gender.isEmpty()
                || gender != "Woman") {
            genderSpinner.setSelection(0)
        } else {
            // Woman
            genderSpinner.setSelection(1)
        }
        if (mUserProfile.avatarUrl.isNotEmpty()) {
            mUserProfile.avatarUrl = mUserProfile.avatarUrl
        }
        updateUIAtRequestResponseOrFailure()
    }

    /**
     * Used when offline and when the server fetch fails; it refills the form from the copy saved
     * on the phone.
     */
    private fun updateUIWithLocalDatas() {
        this.updateUIWith(UserProfileManager.getProfileFromLocalStorage(mContext))
    }

    /**
     * Uploads the bitmap as JPEG at quality 100 to mUserProfile/<id> in Firebase Storage, so each
     * upload replaces the user's previous picture. The continuation rethrows an upload error so
     * the chained task fails. Otherwise it requests the download URL, which is passed to
     * updateAvatar on success.
     */
    private fun uploadImageToFireBaseCloud(bitmapObject: Bitmap) {
        mPictureSpinner.visibility = View.VISIBLE
        // Upload Image here and update URL
        val imageRef = storageReferences.child("mUserProfile").child(this.mUserProfile.id)
        Utils.presentToast(mContext, "Updating your picture")
        try {
            val stream = ByteArrayOutputStream()
            bitmapObject.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val data = stream.toByteArray()
            imageRef.putBytes(data).also { uploadTask ->
                uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    imageRef.downloadUrl
                }.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        val url = downloadUri.toString()
                        updateAvatar(url)
                    } else {
                        mPictureSpinner.visibility = View.GONE
                    }
                }
                // Runs next to the URL chain. A failure shows an alert. On success the view is
                // refreshed from the local source: the camera file through Glide, or the gallery
                // URI through Picasso.
                uploadTask.addOnFailureListener {
                    Utils.presentAlert(mContext, "Upload failed",
                            "Photo update failed")
                    mPictureSpinner.visibility = View.GONE
                }.addOnSuccessListener {
                    if (this@EditProfileActivity.imageUri == null) { // New shoot so update from camera
                        if (mCurrentPhotoPath.isNotEmpty()) {
                            GlideApp.with(this@EditProfileActivity)
                                    .load(mCurrentPhotoPath)
                                    .listener(object : RequestListener<Drawable> {
                                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                            mPictureSpinner.visibility = View.GONE
                                            return false
                                        }

                                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                            mPictureSpinner.visibility = View.GONE
                                            return false
                                        }
                                    })
                                    .placeholder(R.drawable.img_empty_profile_picture)
                                    .error(R.drawable.img_empty_profile_picture)
                                    .into(profileCircleImageView)
                        }
                    }
                    if (imageUri != null) { // Image chosen from phone Gallery/ so update from PickImage event
                        if (mCurrentPhotoPath.isEmpty()) {
                            Picasso.get().load(this@EditProfileActivity.imageUri).centerCrop().fit()
                                    .placeholder(R.drawable.img_empty_profile_picture)
                                    .into(profileCircleImageView)
                        }
                    }
                    mPictureSpinner.visibility = View.GONE
                    Utils.presentToast(this@EditProfileActivity, "Picture updated")
                }
            }
        } catch (e: Exception) {
            // Catches errors thrown while compressing or starting the upload; errors after that
            // arrive through the task listeners instead.
            mPictureSpinner.visibility = View.GONE
            Utils.presentAlert(mContext, "", "Picture update failed")
            Log.w(EditProfileActivity.TAG, "Failed to upload image to server ==> ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture leaves the current picture
     * unchanged. A gallery image is shown at once and then loaded as a full bitmap for upload. For
     * the camera, data is ignored because the photo was written to mCurrentPhotoPath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == EditProfileActivity.PICK_IMAGE_CHECK && data != null) {
                imageUri = data.data
                Picasso.get().load(imageUri).centerCrop().fit()
                        .placeholder(R.drawable.img_empty_profile_picture)
                        .into(profileCircleImageView)

                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                this.updateImageSource(false)
                this.uploadImageToFireBaseCloud(bitmap)
            } else if (requestCode == EditProfileActivity.REQUEST_CAMERA_CHECK) {
                Log.i(EditProfileActivity.TAG, "Reponse de la camera ==>  : $data")
                Log.i(EditProfileActivity.TAG, "Current path ==> $mCurrentPhotoPath")
                try {
                    setPictureFromCamera()
                } catch (e: Exception) {
                    Log.w(EditProfileActivity.TAG, "Failed ==> to get photo from camera")
                    Log.w(EditProfileActivity.TAG, e.message)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A first-time user must save before leaving, so back only shows a reminder toast.
     */
    override fun onBackPressed() {
        if (this.isFirstLogin) {
            Utils.presentToast(mContext, "Complete your profile please !")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Dispatches by view id; a click from any other view, or a null view, does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            this.profileCircleImageView.id -> this.addOrChangeProfilePicture()
            this.mFabSaveProfile.id -> this.saveProfile()
        }
    }

    /**
     * The order matters. initGlobalVars supplies mContext, mUserProfile and the location objects
     * used next, and isFirstLogin must be set before bindUIViews configures the toolbar. An
     * exception in the later steps is logged, and the screen stays partly set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.initGlobalVars()
        isFirstLogin = this.intent.getBooleanExtra(
                IS_FIRST_LOGIN_EXTRA_KEY,
                false
        )
        try {
            this.checkLocationPermission()
            this.bindUIViews()
            this.populateFields()
        } catch (e: Exception) {
            Log.e(EditProfileActivity.TAG, "onCreate: ${e.message}")
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_activity_edit_profile, menu)
        return true
    }

    override fun onDestroy() {
        // Stops location updates still waiting for a first fix.
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Stores the label shown for the chosen item, such as "Woman", which updateUIWith compares
     * against. With a null parent, the stored value is the string "null".
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        mUserProfile.gender = parent?.getItemAtPosition(position).toString()
    }

    /**
     * Only logs; no retry is made, because the location listener was already removed.
     */
    override fun onLocationUpdatedFailure() {
        Log.i(EditProfileActivity.TAG, "Failed to update location")
    }

    override fun onLocationUpdatedResponse(locationResponse: UpdateLocationResponse?) {
        Log.i(EditProfileActivity.TAG, "Location updated on Server")
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Another interface callback
    }

    /**
     * The save menu item does the same as the save FAB; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_edit_activity_save -> {
                this.saveProfile()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Falls back to the stored profile, hides the progress bar and allows saving again.
     */
    override fun onProfileDetailsFailure() {
        this.updateUIWithLocalDatas()
        mSpinner.visibility = View.GONE
        isFetchingFromServer = false
    }

    /**
     * The !! throws if the server reports success with no profile.
     */
    override fun onProfileDetailsResponse(profile: UserProfile?) {
        updateUIWith(profile!!)
        isFetchingFromServer = false
    }

    /**
     * Repeats the action that needed the permission once it is granted; a denial or empty result
     * does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            EditProfileActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
                if ((grantResults.isNotEmpty()) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.getImageFromGallery()
                }
            }
            EditProfileActivity.MY_PERMISSIONS_REQUEST_LOCATION_FINE -> {
                if ((grantResults.isNotEmpty()) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getUserLocation()
                }
            }
        }
    }

    /**
     * Calls showNoNetworkToast each time the screen returns to the foreground; an error there is
     * logged and does not stop the screen.
     */
    override fun onResume() {
        super.onResume()
        try {
            this.showNoNetworkToast()
        } catch (e: Exception) {
            Log.e(EditProfileActivity.TAG, "Error on onResume() ==> ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Used only when the up arrow is enabled, which is not the case on a first login.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return true
    }

    /**
     * The server refused the update: the user is told, and saving is allowed again. The edits stay
     * in mUserProfile but are not stored on the phone.
     */
    override fun onUpdatedProfileBadResponse() {
        Utils.presentToast(this, "Saving failed")
        this.updateUIAtRequestResponseOrFailure()
    }

    /**
     * The request itself failed, and it is handled like a refusal after the cause is logged.
     */
    override fun onUpdatedProfileFailure(t: Throwable?) {
        Log.e(EditProfileActivity.TAG, "That didn't work because ${t?.message}")
        Utils.presentToast(this, "Saving failed")
        this.updateUIAtRequestResponseOrFailure()
    }

    /**
     * The profile returned by the server replaces the in-memory one before saveLocally, so the
     * phone keeps the server's version. saveLocally finishes the activity, and the UI reset still
     * runs afterwards.
     */
    override fun onUpdatedProfileResponse(mProfile: UserProfile?) {
        Utils.presentToast(this, "Saved")
        mUserProfile = mProfile!!
        this.saveLocally()
        this.updateUIAtRequestResponseOrFailure()
    }

    /**
     * Request codes 1 to 4 tell apart activity results and permission results.
     * IS_FIRST_LOGIN_EXTRA_KEY is public so callers can set the first-login flag on the starting
     * intent.
     */
    companion object {
        private const val PICK_IMAGE_CHECK : Int= 1
        private const val REQUEST_CAMERA_CHECK : Int = 2
        private const val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 3
        private const val MY_PERMISSIONS_REQUEST_LOCATION_FINE = 4
        private const val TAG = "EditProfile"
        val IS_FIRST_LOGIN_EXTRA_KEY = "isFirstLogin"
    }
}
