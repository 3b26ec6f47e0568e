/*
 * Shows the signed-in user's handle and avatar from the locally stored profile, sends button taps
 * to the settings, profile-edit and help screens, and lets the user replace the avatar with a
 * gallery picture. Replacing the avatar runs as a chain: avatar tap, then dialog, then permission
 * check, then picker. The result reaches onActivityResult, which decodes a bitmap, and
 * uploadImageToFireBaseCloud compresses and uploads it to Firebase Storage and fetches its
 * download URL. updateAvatarUrl then writes that URL to shared preferences and the realtime
 * database and finally calls UserAvatarCalls, whose callbacks land back here. Each async step
 * shows or hides the shared progressBar, and onCreateView must run before onResume because
 * refreshUiData reads the views and mContext it sets.
 */
package mvp.peekaboo.dev.view.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.Utils
import mvp.peekaboo.dev.Utils.retrofitCalls.UserAvatarCalls
import mvp.peekaboo.dev.controller.EditProfileActivity
import mvp.peekaboo.dev.controller.GlideApp
import mvp.peekaboo.dev.controller.HelpActivity
import mvp.peekaboo.dev.controller.SettingsActivity
import mvp.peekaboo.dev.controller.SharedPreferencesFilesKey
import mvp.peekaboo.dev.model.AvatarURLRequest
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager

class MainScreenFragment : Fragment(), View.OnClickListener, UserAvatarCalls.Callbacks {

    lateinit var username: TextView
    private lateinit var mContext: Context
    /**
     * Reloaded from local storage in onCreateView and on every onResume; its id names both the
     * storage object and the database node for the avatar.
     */
    private lateinit var mUserProfile: UserProfile

    lateinit var mSettingsButton: Button
    lateinit var mEditProfileButton: Button
    lateinit var mHelpButton: Button

    val storageReferences = FirebaseStorage.getInstance().reference

    /**
     * An empty value means no avatar: the dialog title becomes "Add photo" and showUserPicture
     * starts no image request.
     */
    var profileUrl: String = ""
    /**
     * Assigned only in onActivityResult just before an upload starts, and read in the Picasso
     * success path; reading it before any pick would throw for an uninitialized lateinit.
     */
    lateinit var imageUri: Uri
    lateinit var profileImageCircle: CircleImageView

    val database = FirebaseDatabase.getInstance().reference
    val sharedPreferencesFilesKey = SharedPreferencesFilesKey()
    var height = 0
    var width = 0
    lateinit var mainLayout: LinearLayout
    lateinit var progressBar: ProgressBar

    /**
     * Re-reads the stored profile whenever the fragment returns to the foreground, so the handle
     * and avatar follow whatever the local store now holds.
     */
    override fun onResume() {
        super.onResume()
        refreshUiData()
    }

    private fun getImageFromGallery() {
        // Opens the picker only once read permission is held; otherwise it asks, and
        // onRequestPermissionsResult calls this method again when the permission is granted.
        if (ActivityCompat.checkSelfPermission(
                this.requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.type = "image/*"
            // These extras are only hints to the picking app; the returned image is decoded from
            // its URI whatever format it has.
            intent.putExtra("scale", true)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            // The picked image comes back to onActivityResult under PICK_IMAGE_CHECK.
            startActivityForResult(
                Intent.createChooser(intent, "Select your picture"),
                PICK_IMAGE_CHECK
            )
        } else {
            requestPermissionToReadExternalStorage()
        }
    }

    private fun goToProfileEditionActivity() {
        startActivity(Intent(activity, EditProfileActivity::class.java))
    }

    private fun goToSettingsActivity() {
        startActivity(Intent(activity, SettingsActivity::class.java))
    }

    private fun onProfilPictureClick() {
        // Index 0 opens the gallery and index 1 only closes the dialog.
        val options: Array<CharSequence> =
            arrayOf("Choose from Gallery", "Cancel");
        val builder: AlertDialog.Builder = AlertDialog.Builder(context);
        builder.setTitle(if (profileUrl.isEmpty()) "Add photo" else "Change picture");
        builder.setItems(options, (DialogInterface.OnClickListener { dialog, item ->

            if (options[item] == options[0]) {
                getImageFromGallery();
            } else if (options[item] == options[1]) {
                dialog.dismiss();
            }

        }));
        builder.show();
    }


    @SuppressLint("CheckResult")
    private fun refreshUiData() {
        mUserProfile = UserProfileManager.getProfileFromLocalStorage(mContext)
        // The handle is shown with an "@" prefix, for example "@alice" for username "alice".
        username.text = "@" + mUserProfile.username
        profileUrl = mUserProfile.avatarUrl
        // If the stored URL is empty, nothing is loaded and the view keeps whatever image it
        // already shows.
        showUserPicture()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_main_screen, container, false)

        // Kept for the server callbacks and refreshUiData, which run after this method has
        // returned.
        mContext = requireContext()
        mUserProfile = UserProfileManager.getProfileFromLocalStorage(mContext)

        username = view.findViewById(R.id.username_text_view)
        mSettingsButton = view.findViewById(R.id.settings_button)
        mEditProfileButton = view.findViewById(R.id.main_activity_btn_to_profile)
        mHelpButton = view.findViewById(R.id.help_btn)
        profileImageCircle = view.findViewById(R.id.profile_image)
        mainLayout = view.findViewById(R.id.main_linear_layout)
        progressBar = view.findViewById(R.id.main_fragment_progress_bar)

        // Hidden until an image load or an upload makes it visible.
        progressBar.visibility = View.GONE

        // All four views share this fragment as their listener, and onClick tells them apart by
        // view id.
        setUIEvents()

        return view
    }

    private fun requestPermissionToReadExternalStorage() {
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            PERMISSION_CODE_FOR_READ_EXTERNAL_STORAGE
        )
    }

    private fun setUIEvents() {
        mSettingsButton.setOnClickListener(this)
        mEditProfileButton.setOnClickListener(this)
        mHelpButton.setOnClickListener(this)
        profileImageCircle.setOnClickListener(this)
    }

    private fun showUserPicture() {

        if (profileUrl.isNotEmpty()) {
            progressBar.visibility = View.VISIBLE
            // The request is bound to this fragment's lifecycle, so Glide stops it when the
            // fragment is stopped or destroyed.
            GlideApp.with(this)
                .load(profileUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressBar.visibility = View.GONE
                        // Returning false lets Glide go on and put the error drawable into the
                        // view; the listener only hides the progress bar.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressBar.visibility = View.GONE
                        // Returning false lets Glide set the loaded drawable into
                        // profileImageCircle itself.
                        return false
                    }

                })
                .placeholder(R.drawable.img_empty_profile_picture)
                .error(R.drawable.img_empty_profile_picture)
                .into(profileImageCircle)
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the tap is ignored.
        when (v?.id) {
            mSettingsButton.id -> goToSettingsActivity()
            mEditProfileButton.id -> goToProfileEditionActivity()
            profileImageCircle.id -> onProfilPictureClick()
            mHelpButton.id -> {
                startActivity(Intent(activity, HelpActivity::class.java))
            }
        }
    }

    /**
     * Saves the new avatar URL locally first and then to the realtime database, and only after the
     * database write succeeds does it notify the server, so a failed database write also skips the
     * server call.
     */
    private fun updateAvatarUrl(urlString: String) {

        progressBar.visibility = View.VISIBLE
        Log.i(TAG, "URL => ${urlString}")

        // With no attached context, nothing is saved or sent.
        context?.let {
            val prefs = it.getSharedPreferences(
                sharedPreferencesFilesKey.USER_PROFILE_FILE_KEY,
                Context.MODE_PRIVATE
            )

            prefs?.let {
                val editor: SharedPreferences.Editor = prefs.edit()
                editor.putString(StorageVariable.AVATAR_KEY.value, urlString)
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already see the new URL.
                editor.apply()

                val query = database.child("demo_members")
                // Writes to demo_members/<user id>/avatarUrl, replacing any previous value.
                query.child(mUserProfile.id).child("avatarUrl").setValue(urlString)
                    .addOnSuccessListener {

                        Log.i(TAG, "Profile picture Updated on firebase")

                        val request = AvatarURLRequest()
                        request.id = mUserProfile.id
                        request.avatarUrl = urlString

                        progressBar.visibility = View.GONE
                        // Passes this fragment as the callback target; the result comes back
                        // through onAvatarURLSuccessfullyUpdated or onAvatarURLUpdateFailed.
                        UserAvatarCalls.updateAvatarUrl(this, request)
                    }
                    .addOnFailureListener {
                        progressBar.visibility = View.GONE
                    }
            }
        }
    }

    private fun uploadImageToFireBaseCloud(bitmapObject: Bitmap) {

        progressBar.visibility = View.VISIBLE
        // The object path is fixed per user (mUserProfile/<id>), so each upload overwrites that
        // user's previous picture.
        val ref = storageReferences.child("mUserProfile").child(mUserProfile.id)

        Utils.presentToast(requireContext(), "Updating your picture")

        try {

            val baos = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG setting, which gives the largest upload.
            bitmapObject.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val data: ByteArray = baos.toByteArray()
            val uploadTask = ref.putBytes(data)

            // Rethrowing the upload's exception makes the chained task fail with that same error;
            // on success it requests the stored object's download URL.
            uploadTask.continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                if (!task.isSuccessful) {
                    task.exception?.let {
                        throw it
                    }
                }
                return@Continuation ref.downloadUrl

            }).addOnCompleteListener {
                if (it.isSuccessful) {
                    val taskResult = it.result
                    // The download URL, not the local URI, is what gets persisted and shared with
                    // the server.
                    updateAvatarUrl(taskResult.toString())

                } else {
                    progressBar.visibility = View.GONE
                    // The user may have left the screen by now; the toast is then skipped.
                    context?.let { Utils.presentToast(it, "Update failed") }
                }
            }

            // These listeners sit on the upload task itself and run alongside the continuation, so
            // both paths toggle the progress bar and their order is not fixed.
            uploadTask.addOnFailureListener {
                context?.let { Utils.presentAlert(it, "Upload failed", "Photo update failed") }
                progressBar.visibility = View.GONE

            }
                .addOnSuccessListener {
                    //Upload success
                    progressBar.visibility = View.VISIBLE
                    // Shows the just-picked local image at once instead of waiting to download it
                    // again from storage.
                    Picasso
                        .get()
                        .load(imageUri)
                        .centerCrop()
                        .fit()
                        .placeholder(R.drawable.img_empty_profile_picture)
                        .into(profileImageCircle, object : com.squareup.picasso.Callback {
                            override fun onSuccess() {
                                progressBar.visibility = View.GONE
                                context?.let { Utils.presentToast(it, "Picture updated") }
                            }

                            override fun onError(e: Exception?) {
                                progressBar.visibility = View.GONE
                            }
                        })
                }

        } catch (e: Exception) {
            // Catches only errors thrown while building the upload, such as compression or
            // putBytes failing; errors during the upload itself go to the listeners.
            Utils.presentAlert(requireContext(), "", "Picture update failed")
            Log.w(TAG, "Failed to upload to server")
            Log.w(TAG, e.message)
            e.printStackTrace()
            progressBar.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or a result with no data does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == PICK_IMAGE_CHECK) {
                    try {
                        progressBar.visibility = View.VISIBLE
                        // A result without a URI throws here and is handled by the catch below.
                        imageUri = data.data!!

                        val bitmap: Bitmap =
                            MediaStore.Images.Media.getBitmap(context?.contentResolver, data.data);
                        uploadImageToFireBaseCloud(bitmap)

                    } catch (e: java.lang.Exception) {
                        println("Failed to set profileImageCircle from gallery : ${e.message}")
                        e.printStackTrace()
                        // The upload's own listeners hide the progress bar; here no upload started.
                        progressBar.visibility = View.GONE
                        Utils.presentToast(requireContext(), "Picture update failed")
                    }
                }
            }
        }
    }

    fun disableScreen() {
        // Only the layout's own enabled flag changes; its child views keep theirs.
        mainLayout.isEnabled = false
    }

    fun enableScreen() {
        mainLayout.isEnabled = true
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CODE_FOR_READ_EXTERNAL_STORAGE -> {
                // An empty result array, as when the request is interrupted, is treated like a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromGallery()
                } else {
                    Utils.presentToast(
                        this.requireContext(),
                        "You should allow permissions before continue"
                    )
                }
            }
        }

    }

    /**
     * Encodes the bitmap as JPEG at quality 70 and then as Base64 text; Base64.DEFAULT inserts
     * line breaks, and if compression fails the empty string is returned.
     */
    private fun ConvertBitmapToString(picture: Bitmap): String {
        var stringValue = ""

        try {
            val outStream = ByteArrayOutputStream()
            picture.compress(Bitmap.CompressFormat.JPEG, 70, outStream)

            val odjectByte = outStream.toByteArray()
            stringValue = Base64.encodeToString(odjectByte, Base64.DEFAULT)

        } catch (e: java.lang.Exception) {
            Log.i("ConversionToBitmap", e.message)
            e.printStackTrace()
        }

        return stringValue
    }

    companion object {
        private const val TAG = "MainScreenFragment"
        /**
         * The request codes only need to differ within their own callbacks: 3 for the permission
         * request and 1 for the picker result.
         */
        private const val PERMISSION_CODE_FOR_READ_EXTERNAL_STORAGE = 3
        private const val PICK_IMAGE_CHECK = 1
    }

    /**
     * Ends the chain that updateAvatarUrl starts; this callback and onAvatarURLUpdateFailed each
     * only log a string resource and hide the progress bar.
     */
    override fun onAvatarURLSuccessfullyUpdated(userProfile: UserProfile?) {
        Log.i(TAG, mContext.getString(R.string.avatar_url_successfully_updated_on_server))
        progressBar.visibility = View.GONE
    }

    override fun onAvatarURLUpdateFailed() {
        Log.i(TAG, mContext.getString(R.string.failed_to_update_avatar_url_on_server))
        progressBar.visibility = View.GONE
    }
}
