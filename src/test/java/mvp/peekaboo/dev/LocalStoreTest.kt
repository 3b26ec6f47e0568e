/*
 * Exercises the app's local database tasks, the generated profiles and the push message service
 * under Robolectric. Three profiles from FakeDataUtil are stored one at a time through
 * StoreMatchedUserAsyncTask, each waiting on its listener. They are then read back in one
 * FetchMatchedUsersFromDBAsyncTask, and the DAO is also queried directly.
 */
package mvp.peekaboo.dev

import com.google.firebase.messaging.RemoteMessage
import mvp.peekaboo.dev.Utils.FakeDataUtil
import mvp.peekaboo.dev.database.PeekabooDatabase
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.notification.NotificationsService
import mvp.peekaboo.dev.tasks.FetchMatchedUsersFromDBAsyncTask
import mvp.peekaboo.dev.tasks.StoreMatchedUserAsyncTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {

    @Test
    fun matchedUsersStoredByTheTaskComeBackFromTheFetchTask() {
        val database = PeekabooDatabase.getInstance(app())
        val users = List(3) { FakeDataUtil.getUserProfile() }
        for (user in users) {
            var saved = false
            StoreMatchedUserAsyncTask().execute(StoreMatchedUserAsyncTask.StoretaskParams(object : StoreMatchedUserAsyncTask.Listeners {
                override fun onUserSuccessfullyInserted(isSaved: Boolean) { saved = isSaved }
            }, database.matchedUserDao(), database.userProfileDao(), user))
            // waitUntil idles the main looper so the listener can set saved, and each insert
            // finishes before the next one starts.
            waitUntil { saved }
        }
        val user = users.last()

        var fetched: List<UserProfile>? = null
        FetchMatchedUsersFromDBAsyncTask().execute(FetchMatchedUsersFromDBAsyncTask.FetchMatchedUsedtaskParams(object : FetchMatchedUsersFromDBAsyncTask.Listeners {
            override fun onMatchedUsersFetchedFromDB(usersFromDB: MutableList<UserProfile>) { fetched = usersFromDB }
        }, database.matchedUserDao()))
        waitUntil { fetched != null }
        // Only fetched rows whose id matches a stored user are counted, so other rows in the table
        // don't matter, but each of the three must come back.
        assertEquals(users.size, fetched!!.count { back -> users.any { it.id == back.id } })
        val back = fetched!!.single { it.id == user.id }
        assertEquals(user.username, back.username)
        assertEquals(user.lookingForMen, back.lookingForMen)
        // The test never sets createdAt, so the store task or its DAO must fill it in on insert.
        assertTrue(database.matchedUserDao().getByUserProfileID(user.id)!!.createdAt!!.isNotEmpty())
    }

    @Test
    fun fakeProfileIsFilled() {
        val profile = FakeDataUtil.getUserProfile()
        assertTrue(listOf(profile.id, profile.username, profile.firstname, profile.lastName, profile.country).all { it.isNotEmpty() })
        // age is a string, and toInt throws on a non-number, which fails the test before the range
        // check.
        assertTrue(profile.age.toInt() in 0..99)
    }

    @Test
    fun pushMessageBodyIsLogged() {
        val service = Robolectric.setupService(NotificationsService::class.java)
        service.onMessageReceived(RemoteMessage("New match"))
        // A message built with null is expected to log nothing, so the tag's log holds just the
        // first body.
        service.onMessageReceived(RemoteMessage(null))
        assertEquals(listOf("New match"), ShadowLog.getLogsForTag("NotificationsService").map { it.msg })
    }
}
