/*
 * Stores the avatar URL and two avatar flags in the user profile SharedPreferences file. Each
 * companion function opens the same private file on its own, so the functions share no state
 * beyond what is stored there. The flags record whether the avatar URL has been updated on the
 * server and on Firebase, and they are read back together as a pair.
 */
package mvp.peekaboo.dev.Utils

import android.content.Context
import mvp.peekaboo.dev.controller.SharedPreferencesFilesKey
import mvp.peekaboo.dev.model.StorageVariable

class AvatarManager {

    companion object {
        //get the stored avatar url checker values (server, firebase)
        fun getAvatarUrlCheckerValues(mContext: Context): Pair<Boolean, Boolean> {
            val sharedPref = mContext.getSharedPreferences(SharedPreferencesFilesKey().USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            // A flag that has never been written reads as false, so on a new install both flags
            // report not updated.
            val isAvatarUrlUpdatedOnServer = sharedPref.getBoolean(StorageVariable.AVATAR_URL_IS_UPDATED_ON_SERVER.value, false)
            val isAvatarUrlUpdatedOnFirebase = sharedPref.getBoolean(StorageVariable.AVATAR_URL_IS_UPDATED_ON_FIREBASE.value, false)
            return Pair(isAvatarUrlUpdatedOnServer, isAvatarUrlUpdatedOnFirebase)
        }

        fun updateAvatarUrlCheckerValues(isAvatarUrlUpdatedOnServer: Boolean?, isAvatarUrlUpdatedOnFirebase :Boolean?,mContext: Context) {
            val settings = mContext.getSharedPreferences(SharedPreferencesFilesKey().USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            val qEditor = settings.edit()
            // A null argument leaves that stored flag unchanged, so a caller can update just one
            // of the two flags.
            if (isAvatarUrlUpdatedOnFirebase is Boolean) {
                qEditor.putBoolean(StorageVariable.AVATAR_URL_IS_UPDATED_ON_FIREBASE.value, isAvatarUrlUpdatedOnFirebase)
            }
            if (isAvatarUrlUpdatedOnServer is Boolean) {
                qEditor.putBoolean(StorageVariable.AVATAR_URL_IS_UPDATED_ON_SERVER.value, isAvatarUrlUpdatedOnServer)
            }
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            qEditor.apply()
        }

        fun updateAvatarUrlOnPhone(url: String,mContext: Context){
            val settings = mContext.getSharedPreferences(SharedPreferencesFilesKey().USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            val qEditor = settings.edit()
            qEditor.putString(StorageVariable.AVATAR_KEY.value, url)
            qEditor.apply()
        }
    }
}
