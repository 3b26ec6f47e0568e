/*
 * Saves the user's profile and Facebook credentials into one private shared-preferences file and
 * rebuilds a UserProfile from it. storeInPhone and the two Facebook setters each write their own
 * keys, so a caller can update one part without touching the rest. getProfileFromLocalStorage
 * reads the keys back with fixed defaults. Writes go through apply, which returns before the disk
 * write finishes, while deleteUserDatas empties the whole file with commit.
 */
package mvp.peekaboo.dev.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import mvp.peekaboo.dev.controller.SharedPreferencesFilesKey

class UserProfileManager {

    companion object {
        const val TAG = "UserProfileManager"
        /**
         * Reading and writing share this value, so a missing or empty age always becomes "18".
         */
        private const val DEFAULT_AGE_VALUE = "18"
        /**
         * Builds a new profile from stored keys only, so fields never written here keep their
         * UserProfile defaults, and the Facebook token is not read back.
         */
        fun getProfileFromLocalStorage(mContext: Context): UserProfile {
            val sharedPref = mContext.getSharedPreferences(SharedPreferencesFilesKey().USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            val mUserProfile = UserProfile()
            mUserProfile.id = sharedPref.getString(StorageVariable.ID_KEY.value, "")
            mUserProfile.phoneNumber = sharedPref.getString(StorageVariable.PHONE_KEY.value, "")
            mUserProfile.username = sharedPref.getString(StorageVariable.USERNAME_KEY.value, "")
            mUserProfile.firstname = sharedPref.getString(StorageVariable.FIRSTNAME_KEY.value, "")
            mUserProfile.lastName = sharedPref.getString(StorageVariable.LASTNAME_KEY.value, "")
            mUserProfile.gender = sharedPref.getString(StorageVariable.GENDER_KEY.value, "")
            // With nothing stored, age reads as "18" and both looking-for flags read as true,
            // matching UserProfile's own defaults.
            mUserProfile.age = sharedPref.getString(StorageVariable.AGE_KEY.value, DEFAULT_AGE_VALUE)
            mUserProfile.lookingForWomen = sharedPref.getBoolean(StorageVariable.IS_LOOKING_FOR_WOMEN_KEY.value, true)
            mUserProfile.lookingForMen = sharedPref.getBoolean(StorageVariable.IS_LOOKING_FOR_MEN_KEY.value, true)
            mUserProfile.avatarUrl = sharedPref.getString(StorageVariable.AVATAR_KEY.value, "")
            mUserProfile.facebookId = sharedPref.getString(StorageVariable.FACEBOOK_ID_KEY.value, "")
            return mUserProfile
        }

        /**
         * Merges rather than replaces, since empty text fields are skipped and their earlier
         * stored values survive. For example, a profile with only id "42" set keeps the stored
         * first name and phone, but it still overwrites gender with empty, rewrites both flags and
         * stores age "18".
         */
        fun storeInPhone(context: Context, profile: UserProfile) {
            val sharedPref: SharedPreferences = context.getSharedPreferences(SharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE) ?: return
            if (sharedPref != null) {
                with(sharedPref.edit()) {
                    if (profile.id.isNotEmpty()) {
                        putString(StorageVariable.ID_KEY.value, profile.id)
                    }
                    // The age key is always written, holding the profile's age when it is
                    // non-empty and the default otherwise.
                    if (profile.age.isNotEmpty()) {
                        putString(StorageVariable.AGE_KEY.value, profile.age)
                    } else {
                        putString(StorageVariable.AGE_KEY.value, DEFAULT_AGE_VALUE)
                    }
                    if (profile.firstname.isNotEmpty()) {
                        putString(StorageVariable.FIRSTNAME_KEY.value, profile.firstname)
                    }
                    if (profile.lastName.isNotEmpty()) {
                        putString(StorageVariable.LASTNAME_KEY.value, profile.lastName)
                    }
                    if (profile.username.isNotEmpty()) {
                        putString(StorageVariable.USERNAME_KEY.value, profile.username)
                    }
                    if (profile.phoneNumber.isNotEmpty()) {
                        putString(StorageVariable.PHONE_KEY.value, profile.phoneNumber)
                    }
                    if (profile.avatarUrl.isNotEmpty()) {
                        putString(StorageVariable.AVATAR_KEY.value, profile.avatarUrl)
                    }
                    if (profile.age.isNotEmpty()) {
                        putString(StorageVariable.AGE_KEY.value, profile.age)
                    }

                    // These three keys are written whatever their values, so an empty gender
                    // clears the stored one.
                    putString(StorageVariable.GENDER_KEY.value, profile.gender)
                    putBoolean(StorageVariable.IS_LOOKING_FOR_MEN_KEY.value, profile.lookingForMen)
                    putBoolean(StorageVariable.IS_LOOKING_FOR_WOMEN_KEY.value, profile.lookingForWomen)
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    apply()
                }
            }
        }

        /**
         * Returns true once the edit is queued without throwing, but since apply reports no disk
         * failure, true does not prove the value reached storage.
         */
        fun storeFacebookUID(context: Context, facebookUserId: String): Boolean {
            val sharedPref: SharedPreferences = context.getSharedPreferences(SharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE) ?: return false
            var result = false
            try {
                with(sharedPref.edit()) {
                    putString(StorageVariable.FACEBOOK_ID_KEY.value, facebookUserId)
                    apply()
                }
                result = true
            } catch (e: Exception) {
                Log.e(TAG, "storeFacebookUID: ${e.message}")
                e.printStackTrace()
            }

            return result
        }

        /**
         * Follows the same pattern as storeFacebookUID for the token key, which no method here
         * reads back.
         */
        fun storeFacebookToken(context: Context, facebookToken: String): Boolean {
            val sharedPref: SharedPreferences = context.getSharedPreferences(SharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE) ?: return false
            var result = false
            try {
                with(sharedPref.edit()) {
                    putString(StorageVariable.FACEBOOK_TOKEN_KEY.value, facebookToken)
                    apply()
                }
                result = true
            } catch (e: Exception) {
                Log.e(TAG, "storeFacebookToken: ${e.message}")
                e.printStackTrace()
            }

            return result
        }

        /**
         * Removes every key in the profile file, including the Facebook data and the coordinates
         * that UserPosition.getFromPhone reads. commit writes synchronously, and the result is
         * false only when an exception is thrown.
         */
        fun deleteUserDatas(mContext: Context): Boolean {
            val mSharedPreferencesFilesKey = SharedPreferencesFilesKey()
            var isDeleted = false
            try {
                val editor = mContext.getSharedPreferences(mSharedPreferencesFilesKey.USER_PROFILE_FILE_KEY
                        , Context.MODE_PRIVATE).edit()
                editor.clear()
                editor.commit()
                isDeleted = true
            } catch (e: Exception) {
                isDeleted = false
            }

            return isDeleted
        }
    }


}
