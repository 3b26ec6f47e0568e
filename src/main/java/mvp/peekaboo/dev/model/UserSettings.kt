/*
 * Holds the user's preference values and moves them between memory and two SharedPreferences
 * files. getSettingsFromSharedPreferences builds an instance from the settings file, taking only
 * the id from the profile file. storeOnPhone writes the three notification flags and the max
 * distance back to the settings file, but not the id or the age range. toString serializes every
 * field to JSON with Gson.
 */
package mvp.peekaboo.dev.model

import android.content.Context
import com.google.gson.Gson
import mvp.peekaboo.dev.controller.SharedPreferencesFilesKey

class UserSettings {
    var enableMessages: Boolean = true
    var messageLikes: Boolean = false
    var inAppSounds: Boolean = false

    /**
     * The companion methods neither read nor write the age range, so a loaded instance keeps 18
     * and 30.
     */
    var ageRangeMin: Int = 18
    var ageRangeMax: Int = 30
    var maxDistance: Int = 50
    var id: String = ""

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun getSettingsFromSharedPreferences(mContext: Context): UserSettings {
            val settingsPref = mContext.getSharedPreferences(SharedPreferencesFilesKey.SETTINGS_FILE_KEY, Context.MODE_PRIVATE)
            val profilePref = mContext.getSharedPreferences(SharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            val settings = UserSettings()
            // A missing key falls back to the empty string, so the non-null assertion does not
            // throw for an absent id.
            settings.id = profilePref.getString(StorageVariable.ID_KEY.value, "")!!
            // A missing key yields 0 here, not the field default of 50.
            settings.maxDistance = settingsPref.getInt(StorageVariable.SETTINGS_MAX_DISTANCE_KEY.value, 0)
            settings.messageLikes = settingsPref.getBoolean(StorageVariable.SETTINGS_NOTIF_MESSAGE_LIKE.value, false)
            settings.inAppSounds = settingsPref.getBoolean(StorageVariable.SETTINGS_NOTIF_IN_APP_SOUND.value, false)
            // Unlike the other two flags, this one defaults to true when missing, which matches
            // the field default.
            settings.enableMessages = settingsPref.getBoolean(StorageVariable.SETTINGS_NOTIF_MESSAGE.value, true)
            settings.maxDistance = settingsPref.getInt(StorageVariable.SETTINGS_MAX_DISTANCE_KEY.value, 0)
            return settings
        }

        fun storeOnPhone(context: Context, settings: UserSettings) {
            val editor = context.getSharedPreferences(SharedPreferencesFilesKey.SETTINGS_FILE_KEY, Context.MODE_PRIVATE).edit()
            editor.putBoolean(StorageVariable.SETTINGS_NOTIF_MESSAGE.value, settings.enableMessages)
            editor.putBoolean(StorageVariable.SETTINGS_NOTIF_MESSAGE_LIKE.value, settings.messageLikes)
            editor.putBoolean(StorageVariable.SETTINGS_NOTIF_IN_APP_SOUND.value, settings.inAppSounds)
            editor.putInt(StorageVariable.SETTINGS_MAX_DISTANCE_KEY.value, settings.maxDistance)
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // without reporting a write failure.
            editor.apply()
        }
    }
}
