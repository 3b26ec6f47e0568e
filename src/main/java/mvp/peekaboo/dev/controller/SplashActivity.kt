/*
 * Chooses the first screen at launch. It turns on Firebase offline persistence, reads the stored
 * user id and username, and after a one-second pause opens sign-in, first-time profile editing or
 * home. The saved id alone separates signed-out users from signed-in ones, and the username then
 * shows whether profile setup is still pending.
 */
package mvp.peekaboo.dev.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import mvp.peekaboo.dev.model.StorageVariable

class SplashActivity : AppCompatActivity() {
    private val sharedPreferencesFilesKey = SharedPreferencesFilesKey()
        private val TAG: String = "MainScreenChooser"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /*=============================================================================================*/
        //region +Add firebase persistence in order to have offline data
        /*=============================================================================================*/
        try {
            // Firebase accepts this call only before the database instance is first used, so a
            // later call, such as after the activity is recreated in the same process, throws a
            // DatabaseException that is only logged here.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        } catch (e: DatabaseException) {
            Log.w(TAG, e.message.toString())
        }
        catch (e: Exception) {
            Log.e(TAG, e.message)
            e.printStackTrace()
        }
//endregion
        /*=============================================================================================*/
        this.getSharedPreferences(sharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)?.let {
            val idKey       = StorageVariable.ID_KEY.value
            val usernameKey = StorageVariable.USERNAME_KEY.value

            val uid      = it.getString(idKey, "")
            val username = it.getString(usernameKey,"")
            val activityToStart : Intent

            when {
                // The id check comes first, so a missing id leads to sign-in even when a username
                // is stored; a stored id with an empty or absent username leads to profile setup.
                uid.isNullOrEmpty() -> {
                    activityToStart = Intent(this, SignInActivity::class.java)
                }
                username.isNullOrEmpty() -> {
                    activityToStart = Intent(this, EditProfileActivity::class.java)
                    activityToStart.putExtra(EditProfileActivity.IS_FIRST_LOGIN_EXTRA_KEY, true)
                }
                else -> {
                    activityToStart = Intent(this, HomeActivity::class.java)
                }
            }

            // The chosen screen starts only after 1000 ms, and finish ends the splash so that Back
            // cannot return to it.
            Run.after(1000, {
                startActivity(activityToStart)
                finish()
            })
        }
    }
    /*=======================================================================*/
    class Run {
        companion object {
            fun after(delay: Long, process: () -> Unit) {
                // The no-argument Handler binds to the calling thread's looper, so when this is
                // called from onCreate the callback runs on the main thread.
                Handler().postDelayed({ process() }, delay)
            }
        }
    }
    /*=======================================================================*/
}
