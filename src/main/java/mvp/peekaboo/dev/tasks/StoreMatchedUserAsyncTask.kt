/*
 * Saves a matched user's profile and a MatchedUser row that refers to its id, off the UI thread,
 * then reports the outcome to a weakly held listener. Both inserts run in doInBackground, profile
 * first. The result is true whenever both calls return, and an exception from a DAO is not turned
 * into false.
 */
package mvp.peekaboo.dev.tasks

import android.os.AsyncTask
import java.lang.ref.WeakReference
import mvp.peekaboo.dev.database.dao.MatchedUserDao
import mvp.peekaboo.dev.database.dao.UserProfileDao
import mvp.peekaboo.dev.model.MatchedUser
import mvp.peekaboo.dev.model.UserProfile

class StoreMatchedUserAsyncTask : AsyncTask<StoreMatchedUserAsyncTask.StoretaskParams, Unit, Boolean?>() {

    val TAG = StoreMatchedUserAsyncTask::class.java.simpleName
    private lateinit var callBack: WeakReference<Listeners>

    interface Listeners {
        fun onUserSuccessfullyInserted(isSaved: Boolean)
    }

    override fun doInBackground(vararg params: StoretaskParams): Boolean? {
        return insertMatchedUserAndProfile(*params)
    }

    override fun onPostExecute(result: Boolean?) {
        deliverInsertResult(result)
    }

    protected fun insertMatchedUserAndProfile(vararg params: StoreMatchedUserAsyncTask.StoretaskParams): Boolean {
        callBack = WeakReference(params[0].callBack)
        params[0].userProfileDao.insertUser(params[0].userProfile)
        // Only userId is set on the new MatchedUser; its other fields keep their defaults.
        params[0].matchedUserDao.insertMatchedUser(MatchedUser().apply {
            userId = params[0].userProfile.id
        })
        return true
    }

    protected fun deliverInsertResult(isSaved: Boolean?) { // is called on UI thread
        super.onPostExecute(isSaved)
        val externalCallbackOnTheUI = callBack.get()
        // The listener is skipped if it has been collected; isSaved cannot be null here because
        // the background step always returns true.
        externalCallbackOnTheUI?.onUserSuccessfullyInserted(isSaved!!)
    }

    class StoretaskParams(var callBack: Listeners, var matchedUserDao: MatchedUserDao, var userProfileDao: UserProfileDao, var userProfile: UserProfile)
}
