/*
 * Builds the SharedPreferences file names by appending a fixed suffix to the package name; for
 * example, USER_PROFILE_FILE_KEY becomes "mvp.peekaboo.devUSER_PROFILE_FILE". The companion and
 * instance members hold identical strings, so either one opens the same file.
 */
package mvp.peekaboo.dev.controller

class SharedPreferencesFilesKey {
    companion object {
        var AppPackageName       : String = "mvp.peekaboo.dev"
            private set
        //===================================================================================
        var USER_PROFILE_FILE_KEY: String = "${AppPackageName}USER_PROFILE_FILE"
            private set
        //===================================================================================
        var SETTINGS_FILE_KEY   : String = "${AppPackageName}SETTINGS_FILE"
            private set
        //===================================================================================
    }
    val AppPackage = "mvp.peekaboo.dev"
    val USER_PROFILE_FILE_KEY = "${AppPackage}USER_PROFILE_FILE"
    val SETTINGS_FILE_KEY = "${AppPackage}SETTINGS_FILE"

}
