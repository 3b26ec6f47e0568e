/*
 * Shows two lists on the messaging page. One is the user's Firebase chat rooms, each with the
 * partner and last message. The other is recently matched users read from the local database.
 * loadContent follows demo_user_rooms/<user id>, and each room not yet known is added to mRooms.
 * For that room it reads the partner from demo_members once, then follows
 * demo_rooms/<room>/lastMessage. Each change to a last message rebuilds the adapter's list from
 * mRooms. The recent matches are reloaded on every resume by a background task, whose result
 * refills mRecentUsers in place.
 */
package mvp.peekaboo.dev.view.fragments

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.ItemClickSupport
import mvp.peekaboo.dev.adapters.MessagingRoomAdapter
import mvp.peekaboo.dev.adapters.RecentCallAdapter
import mvp.peekaboo.dev.controller.DiscussionActivity
import mvp.peekaboo.dev.controller.GlideApp
import mvp.peekaboo.dev.controller.UsersListActivity
import mvp.peekaboo.dev.controller.base.BaseFragment
import mvp.peekaboo.dev.model.FireMessage
import mvp.peekaboo.dev.model.FireUser
import mvp.peekaboo.dev.model.MessagingRoom
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.tasks.FetchMatchedUsersFromDBAsyncTask

/**
 * Page 2 of the home screen: the user's rooms from Firebase, newest message first, and the recent
 * matches stored on the phone.
 */
class MessagingFragment : BaseFragment(), FetchMatchedUsersFromDBAsyncTask.Listeners {

    /**
     * This is the root of the Firebase database, and each path below is built from it with child.
     */
    private val database = FirebaseDatabase.getInstance().reference

    private lateinit var mRoomsRecyclerView: RecyclerView
    private lateinit var mRecentCallsRecyclerView: RecyclerView
    private lateinit var mUsersListButton: Button
    private lateinit var mRoomsAdapter: MessagingRoomAdapter
    private lateinit var mRecentCallAdapter: RecentCallAdapter

    /**
     * This list instance is handed to RecentCallAdapter and is only cleared and refilled, never
     * replaced.
     */
    private val mRecentUsers: MutableList<UserProfile> = mutableListOf()
    // Rooms by room id, each shown once its partner and last message are known.
    private val mRooms = LinkedHashMap<String, MessagingRoom>()

    override fun getLayoutResId(): Int = R.layout.fragment_messaging

    override fun getHostContext(): Context = requireContext()

    override fun initViews() {
        mRoomsRecyclerView = rootView.findViewById(R.id.messaging_rooms_recycler_view)
        mRecentCallsRecyclerView = rootView.findViewById(R.id.recent_calls_recycler_view)
        mUsersListButton = rootView.findViewById(R.id.users_list_btn)
        mRoomsRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecentCallsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun initData() {
        // The rooms adapter starts empty and gets its data only through notifyChanges in
        // listenToRoom.
        mRoomsAdapter = MessagingRoomAdapter(mutableListOf(), GlideApp.with(this), requireContext(), userProfile.id)
        mRecentCallAdapter = RecentCallAdapter(mRecentUsers, GlideApp.with(this), requireContext())
        mRoomsRecyclerView.adapter = mRoomsAdapter
        mRecentCallsRecyclerView.adapter = mRecentCallAdapter
    }

    override fun setupListeners() {
        // The layout id serves as the tag key, so the two lists keep separate click helpers.
        ItemClickSupport.addTo(mRoomsRecyclerView, R.layout.fragment_messaging_room_item)
                .setOnItemClickListener { _, position, _ ->
                    val room = mRoomsAdapter.getRoom(position)
                    // Besides the partner, a room click passes the room id and the last message's
                    // time.
                    openDiscussion(room.userId, room.username)
                            .putExtra(DiscussionActivity.ROOM_ID_EXTRA, room.roomId)
                            .putExtra(DiscussionActivity.LAST_MESSAGE_TIME_EXTRA, room.lastMessage.createdAt)
                            .let { startActivity(it) }
                }
        ItemClickSupport.addTo(mRecentCallsRecyclerView, R.layout.fragment_messaging_recent_call_item)
                .setOnItemClickListener { _, position, _ ->
                    val user = mRecentCallAdapter.getUser(position)
                    startActivity(openDiscussion(user.id, user.username))
                }
        mUsersListButton.setOnClickListener { startActivity(Intent(context, UsersListActivity::class.java)) }
    }

    override fun loadContent() {
        // This listener fires once with the current value and again on every change, each time
        // with the whole list of the user's rooms.
        database.child("demo_user_rooms").child(userProfile.id).addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(userRooms: DataSnapshot) {
                // Each child is keyed by the partner's id and holds the room id.
                for (userRoom in userRooms.children) {
                    val roomId = userRoom.value.toString()
                    // The check keeps a repeated snapshot from attaching a second set of Firebase
                    // listeners to a room already being followed.
                    if (!mRooms.containsKey(roomId)) listenToRoom(roomId, userRoom.key.toString())
                }
            }
        })
    }

    override fun onViewReady() {}

    override fun onResume() {
        super.onResume()
        // This reloads on every resume, so matches stored while the page was away appear when it
        // returns.
        FetchMatchedUsersFromDBAsyncTask().execute(FetchMatchedUsersFromDBAsyncTask.FetchMatchedUsedtaskParams(this, matchedUserDao))
    }

    override fun onMatchedUsersFetchedFromDB(usersFromDB: MutableList<UserProfile>) {
        // Clearing and refilling the same list keeps the instance the adapter was given, and the
        // notify call after it redraws the row.
        mRecentUsers.clear()
        mRecentUsers.addAll(usersFromDB)
        mRecentCallAdapter.notifyDataSetChanged()
    }

    private fun openDiscussion(userId: String, username: String): Intent =
            Intent(context, DiscussionActivity::class.java)
                    .putExtra(DiscussionActivity.TO_USER_ID_EXTRA, userId)
                    .putExtra(DiscussionActivity.TO_USER_USERNAME_EXTRA, username)

    /**
     * Reads the partner once, then follows the room's last message; a room with no message yet is
     * not shown.
     */
    private fun listenToRoom(roomId: String, partnerId: String) {
        // This placeholder goes in before any read, so that a new snapshot arriving during these
        // async reads finds the room in mRooms.
        mRooms[roomId] = MessagingRoom(userId = partnerId, roomId = roomId)
        database.child("demo_members").child(partnerId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(member: DataSnapshot) {
                // A missing member record falls back to an empty FireUser instead of dropping the
                // room.
                val partner = member.getValue(FireUser::class.java) ?: FireUser()
                database.child("demo_rooms").child(roomId).child("lastMessage").addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}
                    override fun onDataChange(lastMessage: DataSnapshot) {
                        // While the room has no last message, the placeholder stays and is
                        // filtered out below.
                        val message = lastMessage.getValue(FireMessage::class.java) ?: return
                        mRooms[roomId] = MessagingRoom(partner.username, message.createdAt, message, partnerId, roomId, partner.avatarUrl)
                        // A fresh list is built on each change. The filter drops rooms still
                        // waiting for a message, and the sort puts larger times first. For
                        // example, rooms at "2000" and "1500" show in that order, and any time
                        // that is not a number sorts as 0, below both.
                        mRoomsAdapter.notifyChanges(mRooms.values.filter { it.createdAt.isNotEmpty() }
                                .sortedByDescending { it.createdAt.toLongOrNull() ?: 0L })
                    }
                })
            }
        })
    }
}
