package mvp.peekaboo.dev.controller.base

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.AvatarManager
import mvp.peekaboo.dev.Utils.Utils
import mvp.peekaboo.dev.Utils.retrofitCalls.UserAvatarCalls
import mvp.peekaboo.dev.model.AvatarURLRequest
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager

/**
 * Shared actions for activities that edit the user profile
 * (server calls, firebase storage/database, etc.);
 * each activity supplies its own layout through getLayoutId()
 */
abstract class EditableProfileActivity : AppCompatActivity(), UserAvatarCalls.Callbacks {

    val database: DatabaseReference = FirebaseDatabase.getInstance().reference
    val storageReferences: StorageReference = FirebaseStorage.getInstance().reference

    var mUserProfile: UserProfile = UserProfile()

    private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older (two minutes threshold)
        val timeDelta = location.time - currentBestLocation.time
        // 120000 ms is two minutes. For example, a fix 150000 ms newer is accepted whatever its
        // accuracy.
        val isSignificantlyNewer = timeDelta > 120000L
        val isSignificantlyOlder = timeDelta < -120000L
        val isNewer = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // Accuracy is a radius in meters, so a larger value means a worse fix.
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        // For example, a fix 30 s newer with accuracy 150 against 20 gives a delta of 130. It is
        // less accurate but not by more than 200, so it is kept only when the provider matches.
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.provider == currentBestLocation.provider

        // Determine location quality using a combination of timeliness and accuracy
        return (isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
    }

    /**
     * An empty url changes nothing. Otherwise the phone, the server and firebase are updated
     * independently, and a server failure does not stop the firebase write.
     */
    protected fun updateAvatar(url: String) {

        if (url.isNotEmpty()) {

            //Update avatar in shared preferences
            AvatarManager.updateAvatarUrlOnPhone(url, this)


            //Update avatar on the server
            try {

                val avatarURLRequest = AvatarURLRequest()
                // The id comes from the profile loaded in onCreate.
                avatarURLRequest.id = mUserProfile.id
                avatarURLRequest.avatarUrl = url

                // The catch only covers errors thrown while starting the call. The server outcome
                // arrives through onAvatarURLSuccessfullyUpdated or onAvatarURLUpdateFailed.
                UserAvatarCalls.updateAvatarUrl(this, avatarURLRequest)

            } catch (e: Exception) {
                Log.e(javaClass.name, "updateAvatarUrl: ${e.message}")
                Log.e(javaClass.name, "Because : ${e.cause}")
                e.printStackTrace()
                AvatarManager.updateAvatarUrlCheckerValues(false, null, this)
            }


            //Update avatar in firebase
            database.child("demo_members").child(mUserProfile.id)
                .child("avatarUrl").setValue(url).addOnSuccessListener {
                    // The first checker argument reports the server result and the second the
                    // firebase result. Each call passes null for the one it does not report.
                    AvatarManager.updateAvatarUrlCheckerValues(null, true, this)
                }.addOnFailureListener {
                    AvatarManager.updateAvatarUrlCheckerValues(null, false, this)
                }

        }
    }


    //------------------------------------CALLBACK RELATED ITEMS------------------------------------------------


    override fun onAvatarURLSuccessfullyUpdated(
        userProfile: UserProfile?
    ) {
        Log.i(this.javaClass.name, this.resources.getString(R.string.avatar_url_successfully_updated_on_server))
        AvatarManager.updateAvatarUrlCheckerValues(true, null, this)
    }


    override fun onAvatarURLUpdateFailed() {
        Log.i(this.javaClass.name, this.resources.getString(R.string.failed_to_update_avatar_url_on_server))
        AvatarManager.updateAvatarUrlCheckerValues(false, null, this)
    }






    //------------------------------------NETWORK RELATED STUFF------------------------------------------------


    protected fun   isNetworkConnected(  ): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // A null activeNetworkInfo means no network. A connection still being set up counts as
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }




    protected fun showNoNetworkToast(){
        Log.w(javaClass.name,"Network  available state : ${isNetworkConnected()}")
        if (!isNetworkConnected()){
            Utils.presentToast(this, resources.getString(R.string.network_is_not_connected))
        }
    }

    /**
     * The layout is set in onCreate before the profile is loaded.
     */
    abstract fun getLayoutId():Int

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())

        //Just this once at the beginning
        mUserProfile = UserProfileManager.getProfileFromLocalStorage(this)






    }

}
