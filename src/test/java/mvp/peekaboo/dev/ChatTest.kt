/*
 * Robolectric tests for the users list, the chat screen and the messaging page. Each test stores a
 * profile on the phone, builds activities, and waits with waitUntil for their asynchronous work.
 * It then checks the results in the local Room database and by reading the Firebase nodes the
 * screens write: demo_user_rooms for each user's room id per partner, demo_rooms for the last
 * message and demo_messages for the messages. The second test steps the main looper one task at a
 * time to place a send between two Firebase lookups.
 */
package mvp.peekaboo.dev

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.google.firebase.database.FirebaseDatabase
import mvp.peekaboo.dev.controller.DiscussionActivity
import mvp.peekaboo.dev.controller.HomeActivity
import mvp.peekaboo.dev.controller.UsersListActivity
import mvp.peekaboo.dev.adapters.RecentCallAdapter
import mvp.peekaboo.dev.database.PeekabooDatabase
import mvp.peekaboo.dev.model.FireMessage
import mvp.peekaboo.dev.model.FireUser
import mvp.peekaboo.dev.model.MatchedUser
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.view.fragments.MessagingFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    init {
        // Runs for every test, since JUnit builds a new instance of the class for each test
        // method.
        installPicasso()
    }

    private fun openDiscussion(extras: Intent): DiscussionActivity {
        val activity = Robolectric.buildActivity(DiscussionActivity::class.java, extras).setup().get()
        // The message list's adapter being set is taken as the point where the discussion can
        // send.
        waitUntil { activity.findViewById<RecyclerView>(R.id.msg_recycle_view).adapter != null }
        return activity
    }

    private fun send(activity: DiscussionActivity, text: String) {
        activity.findViewById<EditText>(R.id.message_input_edit_text).setText(text)
        // Types the text and taps send; an empty text is used in the last test to show that
        // nothing is created.
        activity.findViewById<View>(R.id.send_message_btn).performClick()
    }

    @Test
    fun usersListShowsServerUsersInOrderStoresThemAndOpensADiscussion() {
        // The nanoTime suffix keeps phone numbers apart across runs: a nanoTime ending in 1234567
        // gives "+33611234567".
        val me = signUpOnServer("+3361" + System.nanoTime() % 10000000).getString("id")
        val other = signUpOnServer("+3362" + System.nanoTime() % 10000000).getString("id")
        // A third user, only so that the list holds more than the two users the test names.
        signUpOnServer("+3363" + System.nanoTime() % 10000000)
        // A user whose record on the server has no age: the list skips it and shows the others.
        val noAge = signUpOnServer("+3364" + System.nanoTime() % 10000000).getString("id")
        // Sets age to JSON null on the server, so this user's record has no age.
        serverRequest("PUT", "users/profile", JSONObject().put("id", noAge).put("age", JSONObject.NULL))
        storeOnPhone(me, "me")
        val activity = Robolectric.buildActivity(UsersListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.users_list_recycler_view)

        // The other user appearing in the local database shows that the list has loaded and stored
        // the server's users.
        waitUntil { PeekabooDatabase.getInstance(activity).matchedUserDao().getUsers().any { it.id == other } }
        val onServer = JSONArray(URL("http://localhost:${server.port()}/users?userId=$me&limit=0").readText())
        // Expected: the server's ids in server order with the no-age user removed, compared with
        // the adapter's users position by position.
        assertEquals((0 until onServer.length()).map { onServer.getJSONObject(it).getString("id") } - noAge,
                (0 until list.adapter!!.itemCount).map { (list.adapter as mvp.peekaboo.dev.adapters.UsersListAdapter).getUser(it).id })

        waitUntil { list.childCount > 0 }
        // Tapping the first row must open DiscussionActivity for the user in that row.
        list.getChildAt(0).performClick()
        val started = nextStarted(activity)!!
        assertEquals(DiscussionActivity::class.java.name, started.component!!.className)
        assertEquals((list.adapter as mvp.peekaboo.dev.adapters.UsersListAdapter).getUser(0).id,
                started.getStringExtra(DiscussionActivity.TO_USER_ID_EXTRA))
    }

    @Test
    fun aRoomOnlyOnTheLocalSideIsKeptAndAClosedChatStopsListening() {
        val alice = UUID.randomUUID().toString()
        val bob = UUID.randomUUID().toString()
        val database = FirebaseDatabase.getInstance().reference
        // The room exists only under alice's side; bob's side has no entry for alice yet.
        database.child("demo_user_rooms/$alice/$bob").setValue("room-$alice")
        database.child("demo_members/$bob").setValue(FireUser(bob, username = "bob", lastSeenAt = "1000"))
        storeOnPhone(alice, "alice")
        val controller = Robolectric.buildActivity(DiscussionActivity::class.java, Intent()
                .putExtra(DiscussionActivity.TO_USER_ID_EXTRA, bob).putExtra(DiscussionActivity.TO_USER_USERNAME_EXTRA, "bob")).create()
        val chat = controller.get()

        // A send between the partner side's lookup (no room there) and the local side's one creates no room.
        val looper = shadowOf(Looper.getMainLooper())
        // Runs main-looper tasks one by one until the adapter is set.
        while (chat.findViewById<RecyclerView>(R.id.msg_recycle_view).adapter == null) looper.runOneTask()
        looper.runOneTask() // the partner side's lookup, posted right after the one that sets the adapter
        send(chat, "hello")
        controller.start().resume().visible()
        // Bob's side gets the same room id as alice's instead of a new room being made.
        waitUntil { readFirebase("demo_user_rooms/$bob/$alice").exists() }
        assertEquals(listOf("room-$alice", "room-$alice"), listOf(readFirebase("demo_user_rooms/$alice/$bob").value,
                readFirebase("demo_user_rooms/$bob/$alice").value))
        send(chat, "hello")
        waitUntil { chat.findViewById<RecyclerView>(R.id.msg_recycle_view).adapter!!.itemCount == 1 }
        // Only one message is stored after the two sends, so the send made during the lookups
        // stored nothing.
        assertEquals(1, readFirebase("demo_messages/room-$alice").children.count())

        // Once closed, the chat takes no new message and no presence change.
        val subtitle = fieldOf<String>(chat, "subtitleText")
        controller.pause().stop().destroy()
        database.child("demo_messages/room-$alice").push().setValue(FireMessage(bob, alice, "late"))
        database.child("demo_members/$bob/lastSeenAt").setValue(Date().time.toString())
        // Lets any Firebase events run; the closed chat must change neither its list nor its
        // subtitle.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fieldOf<List<*>>(chat, "messagesList").size)
        assertEquals(subtitle, fieldOf<String>(chat, "subtitleText"))
    }

    @Test
    fun chatCreatesTheRoomSendsMarksReadAndListsTheRoom() {
        val alice = UUID.randomUUID().toString()
        val bob = UUID.randomUUID().toString()
        storeOnPhone(alice, "alice")
        val aliceSide = openDiscussion(Intent().putExtra(DiscussionActivity.TO_USER_ID_EXTRA, bob)
                .putExtra(DiscussionActivity.TO_USER_USERNAME_EXTRA, "bob"))

        send(aliceSide, "")
        // Sending an empty text creates no room.
        assertFalse(readFirebase("demo_user_rooms/$alice/$bob").exists())

        send(aliceSide, "hello")
        val room = readFirebase("demo_user_rooms/$alice/$bob").value.toString()
        // Both sides point to the same room id.
        assertEquals(room, readFirebase("demo_user_rooms/$bob/$alice").value)
        waitUntil { aliceSide.findViewById<RecyclerView>(R.id.msg_recycle_view).adapter!!.itemCount == 1 }
        // The last message reaches status "sent" after the write completes.
        waitUntil { readFirebase("demo_rooms/$room/lastMessage/status").value == "sent" }
        assertEquals("hello", readFirebase("demo_rooms/$room/lastMessage/content").value)
        assertEquals(alice, readFirebase("demo_rooms/$room/lastMessage/from").value)

        // Bob opens the discussion as the users list does: the message shows and is marked read.
        storeOnPhone(bob, "bob")
        val bobSide = openDiscussion(Intent().putExtra(DiscussionActivity.TO_USER_ID_EXTRA, alice)
                .putExtra(DiscussionActivity.TO_USER_USERNAME_EXTRA, "alice"))
        waitUntil { readFirebase("demo_rooms/$room/lastMessage/read").value == true }
        assertEquals("Online", bobSide.supportActionBar!!.subtitle)
        assertEquals(1, bobSide.findViewById<RecyclerView>(R.id.msg_recycle_view).adapter!!.itemCount)

        // Bob's messaging page lists the room; a tap opens it with the room and its last message time.
        val database = PeekabooDatabase.getInstance(app())
        val match = UserProfile().apply { id = UUID.randomUUID().toString(); username = "match" }
        database.userProfileDao().insertUser(match)
        // A matched user gives the recent-calls list a row for the tap below.
        database.matchedUserDao().insertMatchedUser(MatchedUser().apply { userId = match.id })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Index 2 is the messaging page.
        home.onFragmentIndexSelected(2)
        val messaging = home.supportFragmentManager.fragments.first { it is MessagingFragment }
        val rooms = messaging.view!!.findViewById<RecyclerView>(R.id.messaging_rooms_recycler_view)
        waitUntil { rooms.childCount == 1 }
        rooms.getChildAt(0).performClick()
        val opened = nextStarted(home)!!
        assertEquals(room, opened.getStringExtra(DiscussionActivity.ROOM_ID_EXTRA))
        // The room row passes the last message's createdAt along as the discussion's time extra.
        assertEquals(readFirebase("demo_rooms/$room/lastMessage/createdAt").value, opened.getStringExtra(DiscussionActivity.LAST_MESSAGE_TIME_EXTRA))
        assertEquals(alice, opened.getStringExtra(DiscussionActivity.TO_USER_ID_EXTRA))

        // A recent match opens a discussion with that user.
        val recent = messaging.view!!.findViewById<RecyclerView>(R.id.recent_calls_recycler_view)
        waitUntil { recent.childCount > 0 }
        recent.getChildAt(0).performClick()
        assertEquals((recent.adapter as RecentCallAdapter).getUser(0).id, nextStarted(home)!!.getStringExtra(DiscussionActivity.TO_USER_ID_EXTRA))

        messaging.view!!.findViewById<View>(R.id.users_list_btn).performClick()
        // The users-list button opens UsersListActivity.
        assertEquals(UsersListActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }
}
