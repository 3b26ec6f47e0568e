/*
 * Models a user's id and coordinates as strings that can be written out as JSON or rebuilt from
 * the user profile preferences file, and UpdateLocationResponse inherits these fields.
 */
package mvp.peekaboo.dev.model

import android.content.Context

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import mvp.peekaboo.dev.controller.SharedPreferencesFilesKey

open class UserPosition {

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("latitude")
    var latitude: String = ""

    @Expose
    @SerializedName("longitude")
    var longitude: String = ""

    /**
     * Serializes through a new Gson instance using the SerializedName keys, so fields a subclass
     * adds, such as city, also appear.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {


        /**
         * Reads the same file and ID_KEY that UserProfileManager writes, so any key never stored
         * comes back as an empty string.
         */
        fun getFromPhone(mContext: Context): UserPosition {
            val sharedPref = mContext.getSharedPreferences(SharedPreferencesFilesKey().USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            val mUserPosition = UserPosition()
            mUserPosition.id = sharedPref.getString(StorageVariable.ID_KEY.value, "")
            mUserPosition.longitude = sharedPref.getString(StorageVariable.LONGITUDE_KEY.value, "")
            mUserPosition.latitude = sharedPref.getString(StorageVariable.LATITUDE_KEY.value, "")
            return mUserPosition
        }
    }
}
