/*
 * Loads matched user profiles from MatchedUserDao on a background thread and hands them to a
 * listener on the UI thread. The caller passes the listener and the DAO in a
 * FetchMatchedUsedtaskParams. doInBackground stores the listener weakly and queries the DAO.
 * onPostExecute then calls the listener only if it has not been garbage collected.
 */
package mvp.peekaboo.dev.tasks

import android.os.AsyncTask
import java.lang.ref.WeakReference
import mvp.peekaboo.dev.database.dao.MatchedUserDao
import mvp.peekaboo.dev.model.UserProfile

class FetchMatchedUsersFromDBAsyncTask : AsyncTask<FetchMatchedUsersFromDBAsyncTask.FetchMatchedUsedtaskParams, Unit, MutableList<UserProfile>?>() {

    /**
     * It is uninitialized until loadMatchedUsers runs. Holding it weakly lets the listener be
     * collected while the query is running.
     */
    lateinit var callback: WeakReference<Listeners>

    val TAG = FetchMatchedUsersFromDBAsyncTask::class.java.simpleName

    interface Listeners {
        fun onMatchedUsersFetchedFromDB(usersFromDB: MutableList<UserProfile>)
    }

    override fun doInBackground(vararg params: FetchMatchedUsedtaskParams): MutableList<UserProfile>? {
        return loadMatchedUsers(*params)
    }

    override fun onPostExecute(result: MutableList<UserProfile>?) {
        deliverMatchedUsers(result)
    }

    protected fun loadMatchedUsers(vararg params: FetchMatchedUsedtaskParams): MutableList<UserProfile> {
        //FETCH MATCHED USERS FROM DB
        callback = WeakReference(params[0].callBack)
        // Only the first params element is used; any others are ignored.
        return params[0].matchedUserDao.getUsers()
    }

    protected fun deliverMatchedUsers(list: MutableList<UserProfile>?) { // is called on UI thread
        super.onPostExecute(list)
        val externalCallbackOnTheUI = callback.get()
        externalCallbackOnTheUI?.onMatchedUsersFetchedFromDB(list!!)
    }

    open class FetchMatchedUsedtaskParams(var callBack: FetchMatchedUsersFromDBAsyncTask.Listeners, var matchedUserDao: MatchedUserDao)
}
