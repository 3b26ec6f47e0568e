/*
 * Runs a one-to-one chat screen between the local user, whose profile comes from shared
 * preferences, and a partner named by intent extras, using Firebase Realtime Database nodes under
 * demo_members, demo_user_rooms, demo_rooms and demo_messages. onCreate binds the views, loads the
 * local profile and then resolves the room id. It takes the id from the extra when one is given;
 * otherwise it looks up the partner's entry and then the local user's, and copies any found id to
 * the other side. Once a room key is known, a child listener appends every message to messagesList
 * and the adapter. If neither side has a room, the first send creates one before pushing the
 * message.
 */
package mvp.peekaboo.dev.controller

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.UninitializedPropertyAccessException

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.Utils
import mvp.peekaboo.dev.adapters.DiscussionMessageAdapter
import mvp.peekaboo.dev.model.DiscussionMessage
import mvp.peekaboo.dev.model.FireMessage
import mvp.peekaboo.dev.model.FireRoom
import mvp.peekaboo.dev.model.FireUser
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.model.UserProfile

class DiscussionActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Supplies the name of the preferences file that getFromUserProfile reads.
     */
    private val shared = SharedPreferencesFilesKey()

    private  var devMode = false

    /**
     * Filled from the intent extras in onCreate; an absent extra leaves it as an empty string.
     */
    private var mToUserId : String = ""
    private var mToUsername : String = ""
    /**
     * Empty means the room is not resolved yet; once initializeMessageReferences runs, it holds
     * the key shared by demo_rooms and demo_messages.
     */
    private var mRoom : String = ""
    /**
     * Epoch milliseconds as text, parsed with toLongOrNull when deciding which incoming messages
     * to mark read.
     */
    private var mLastMessageTime : String = ""
    /**
     * Set true only after both demo_user_rooms lookups come back empty, and cleared by
     * initializeMessageReferences; sendMessage reads it to decide whether to create a room.
     */
    private var mNoRoomFound = false

    private lateinit var mSendBtn : Button
    private lateinit var mProgressBar : ProgressBar
    private lateinit var mRecyclerView : RecyclerView
    private lateinit var mInput: EditText
    /**
     * Assigned only inside the callbacks of initialiseRecycleView, so any earlier access throws
     * UninitializedPropertyAccessException, which pushToMessageList and pushMessage catch.
     */
    private lateinit var adapter: DiscussionMessageAdapter

    /**
     * Points at demo_messages/<mRoom>; it is assigned only by initializeMessageReferences, so a
     * send before the room is resolved fails inside pushMessage.
     */
    private lateinit var mMessagesReference: DatabaseReference
    // The lasting listeners, removed when the screen is destroyed.
    private var mPresenceListener: ValueEventListener? = null
    private var mMessageListener: ChildEventListener? = null
    /**
     * Its id forms the demo_user_rooms and demo_members paths, so getFromUserProfile has to run
     * before initializeFirebase.
     */
    private var mFromUserProfile = UserProfile()

    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Every adapter instance is built on this same list, so messages added before an adapter
     * exists are still shown once it is created.
     */
    private var messagesList : MutableList<DiscussionMessage> = arrayListOf()

    private var subtitleText : String = ""


    companion object {
        val TO_USER_ID_EXTRA = "toId"
        val TO_USER_USERNAME_EXTRA = "toName"
        val ROOM_ID_EXTRA = "room"
        val LAST_MESSAGE_TIME_EXTRA = "lastMessageTime"
        private val TAG = "Discussion-Activity"
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Order matters here: setUI binds mProgressBar and mRecyclerView, which the Firebase callbacks
     * use, and the profile id must be loaded before initializeFirebase builds paths from it. The
     * extras bundle must be present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discussion)

        //Setting up the ActionBar
        setSupportActionBar(findViewById<Toolbar>(R.id.discussion_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //Initialisation
        mToUserId = intent.extras.getString(TO_USER_ID_EXTRA, "")
        mToUsername = intent.extras.getString(TO_USER_USERNAME_EXTRA, "")
        mRoom = intent.extras.getString(ROOM_ID_EXTRA, "")
        mLastMessageTime = intent.extras.getString(LAST_MESSAGE_TIME_EXTRA, "")

        setUI()
        getFromUserProfile()
        initializeFirebase()

    }

    /**
     * Shown only when pushMessage throws before the write is started.
     */
    private fun cannotSendMessageToast(){
        Utils.presentToast(this, "This message can't be send")
    }

    /**
     * Missing keys fall back to defaults: username "No username found", age "18", gender "Man" and
     * both looking-for flags true, while an absent id stays empty. Any exception is logged, and
     * the profile keeps whatever fields were already set.
     */
    private fun getFromUserProfile() {
        try {
            val sharedPreferences = getSharedPreferences(shared.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)
            if (sharedPreferences != null){
                mFromUserProfile.username = sharedPreferences.getString(StorageVariable.USERNAME_KEY.value,
                        "No username found").toString()
                mFromUserProfile .avatarUrl= sharedPreferences.getString(StorageVariable.AVATAR_KEY.value, "").toString()
                mFromUserProfile.id = sharedPreferences.getString(StorageVariable.ID_KEY.value, "")
                mFromUserProfile.age = sharedPreferences.getString(StorageVariable.AGE_KEY.value, "18")
                mFromUserProfile.gender = sharedPreferences.getString(StorageVariable.GENDER_KEY.value, "Man")
                mFromUserProfile.lookingForWomen = sharedPreferences.getBoolean(StorageVariable.IS_LOOKING_FOR_WOMEN_KEY.value, true)
                mFromUserProfile.lookingForMen = sharedPreferences.getBoolean(StorageVariable.IS_LOOKING_FOR_MEN_KEY.value, true)
            }

        }catch (e: Exception){
            Log.e(TAG, e.message)
            e.printStackTrace()
        }
    }

    /**
     * Called only when the partner's demo_members node already existed at startup. It turns that
     * node's lastSeenAt, stored as epoch milliseconds in text, into the toolbar subtitle.
     */
    private fun getSecondUserDetails() {
        val listener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val toUser = dataSnapshot.getValue<FireUser>(FireUser::class.java)
                if (toUser is FireUser){
                    if (toUser.lastSeenAt != null && toUser.lastSeenAt.isNotEmpty()){
                        val elapsed = Date().time - toUser.lastSeenAt.toLong()
                        // For example, a lastSeenAt 8,000 ms in the past gives 8 seconds and shows
                        // "Online", while 11,999 ms gives 11 seconds and falls through to the
                        // relative text.
                        if (TimeUnit.MILLISECONDS.toSeconds(elapsed) <= 10){
                            subtitleText = "Online"
                            Log.i(TAG, "Online")

                        }else{

                            // Formats the gap as relative text at minute resolution, measured from
                            // the current time.
                            subtitleText = "" + DateUtils.getRelativeTimeSpanString(toUser.lastSeenAt.toLong(), Date().time , DateUtils.MINUTE_IN_MILLIS)
                            Log.i(TAG, "No Online")
                        }
                        supportActionBar?.subtitle = subtitleText
                        Log.i(TAG, subtitleText)
                    }

                }
            }
        }
        // Unlike the single reads elsewhere, this listener keeps firing until onDestroy, so the
        // subtitle follows every change to the partner's node.
        mPresenceListener = database.child("demo_members").child(mToUserId).addValueEventListener(listener)
    }

    /**
     * Reads the partner's node once, only to get their avatar URL for the adapter. On every path
     * (cancelled read, missing node, empty avatar or exception) an adapter is still built, with an
     * empty partner avatar, so adapter is set once the read finishes.
     */
    private fun initialiseRecycleView() {
        mRecyclerView.layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false)

        database.child("demo_members").child(mToUserId)
                .addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onCancelled(databaseError: DatabaseError) {
                        adapter = DiscussionMessageAdapter(messagesList, mFromUserProfile.avatarUrl,"")
                        mRecyclerView.adapter = adapter
                    }
                    override fun onDataChange(userSnapshot: DataSnapshot) {

                        try {
                            if (userSnapshot.exists()){

                                val user = userSnapshot.getValue(FireUser::class.java)
                                if (user?.avatarUrl != null && user.avatarUrl!!.isNotEmpty()){
                                    // With given avatarUrl
                                    adapter = DiscussionMessageAdapter(messagesList,
                                            mFromUserProfile.avatarUrl,
                                            user.avatarUrl!!)

                                    mRecyclerView.adapter = adapter

                                }else{
                                    // Without given avatarUrl
                                    adapter = DiscussionMessageAdapter(messagesList, mFromUserProfile.avatarUrl,"")
                                    mRecyclerView.adapter = adapter
                                }
                            }else{
                                // On user doesn't exists
                                adapter = DiscussionMessageAdapter(messagesList, mFromUserProfile.avatarUrl,"")
                                mRecyclerView.adapter = adapter
                            }

                        }catch (e : Exception){
                            adapter = DiscussionMessageAdapter(messagesList, mFromUserProfile.avatarUrl,"")
                            mRecyclerView.adapter = adapter
                        }
                    }
                })
    }

    /**
     * Starts three independent reads: the room lookup chain, a check that the local user has a
     * demo_members node, and the same check for the partner.
     */
    private fun initializeFirebase() {

        // demo_user_rooms/<local id>/<partner id>, which holds the room id as recorded for the
        // local user.
        val userRoomFromUserReference = database.child("demo_user_rooms")
                .child(mFromUserProfile.id).child(mToUserId)


        // The mirror entry, demo_user_rooms/<partner id>/<local id>, which is checked first.
        val userRoomToUserReference = database.child("demo_user_rooms")
                .child(mToUserId).child(mFromUserProfile.id)

        val valueEventListener = object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {
                //Getting Post failed print log
                Log.w(TAG, "loadPost:onCancelled", databaseError.toException())
            }

            // Runs only when the partner-side lookup did not resolve a room. This is the last
            // chance to find one before the screen switches to new-conversation mode.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (mRoom.isEmpty()){
                    if (dataSnapshot.exists()){
                        initializeMessageReferences(dataSnapshot.value.toString())
                        // Copies the id to the partner's side so that later lookups from either
                        // direction find the same room.
                        userRoomToUserReference.setValue(mRoom)
                        Log.i(TAG, "mRoom exists on FROMUSER : $mRoom")
                    }else{
                        Log.w(TAG, "mRoom don't exists on FROMUSER")
                        mNoRoomFound = true
                        mProgressBar.visibility = View.GONE
                        Utils.presentToast(this@DiscussionActivity, "Starting a new conversation")
                    }
                }else{
                    Log.i(TAG, "Room found ==> $mRoom")
                    // When the room came from the extra, both lookups confirm nothing; they only
                    // lead here to attach the message listener.
                    initializeMessageReferences(this@DiscussionActivity.mRoom)

                }
            }
        }

        val userRoomToUserReferencelistener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (mRoom.isEmpty()){
                    // mRoom est vide ça signifie que l'activité est appelé depuis la liste d'utilisateurs.
                    println("mRoom empty so this activity is called from UsersList")
                    if (dataSnapshot.exists()){
                        // Example: opened from the users list with an empty mRoom and the id
                        // stored only under the partner's entry; the room is attached here and
                        // copied to the local side.
                        initializeMessageReferences(dataSnapshot.value.toString())
                        userRoomFromUserReference.setValue(mRoom)
                        Log.i(TAG, "mRoom exist on TOUSER")
                        return
                    }else{
                        // mNoRoomFound stays false until the second lookup finds no room either, so
                        // a send in between creates no second room.
                        Log.i(TAG, "mRoom don't exist on TOUSER")
                    }
                }else{
                    mNoRoomFound = false
                    println("mRoom ==> $mRoom ==> activity called from Messaging Fragment")
                }
                // The second lookup is chained inside the first callback, so the two lookups run
                // one after the other and never in parallel.
                userRoomFromUserReference.addListenerForSingleValueEvent(valueEventListener)
            }
        }
        userRoomToUserReference.addListenerForSingleValueEvent(userRoomToUserReferencelistener)

        // Reads all of demo_members to test for the local id. A missing node is created as a full
        // FireUser with createdAt set to now; an existing node only has lastSeenAt refreshed.
        database.child("demo_members").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Log.w(TAG, "demo_members:onCancelled", databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (!dataSnapshot.child(mFromUserProfile.id).exists()){
                    //Setting from user node in Database if not exist
                    val member = FireUser(
                            mFromUserProfile.id, //userID
                            mFromUserProfile.phoneNumber, //PhoneNumber
                            mFromUserProfile.firstname, //Fistname
                            mFromUserProfile.lastName, //LastName
                            mFromUserProfile.username, //username
                            mFromUserProfile.age, //age
                            mFromUserProfile.tagline, //tagline
                            mFromUserProfile.gender, //gender
                            mFromUserProfile.avatarFd, //avatarFileDescriptor
                            "", //avatarUrl
                            mFromUserProfile.avatarUrl, //avatarUrl
                            mFromUserProfile.lookingForWomen, //islookingforwomen
                            mFromUserProfile.lookingForMen, // islookingforMen
                            "", //status
                            Date().time.toString() //createdAt
                    )

                    database.child("demo_members").child(mFromUserProfile.id).setValue(member)
                }else{
                    // Stored as millisecond text, the format getSecondUserDetails parses with
                    // toLong.
                    database.child("demo_members").child(mFromUserProfile.id).child("lastSeenAt").setValue(Date().time.toString())
                }
            }
        })

        database.child("demo_members").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {
                Log.w(TAG, "demo_members:onCancelled", databaseError.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing partner node gets a minimal record with only the id and username. In
                // that case no presence listener is attached on this visit, so no subtitle is
                // shown.
                if(!dataSnapshot.child(mToUserId).exists()){
                    val member = FireUser(
                            mToUserId, //userID
                            username = mToUsername
                    )

                    database.child("demo_members").child(mToUserId).setValue(member)
                }else{
                    getSecondUserDetails()
                }
            }
        })
    }

    /**
     * Can be reached from either lookup or from sendMessage. mRoom and mMessagesReference are set
     * before the listener is added because its callbacks build paths from them.
     */
    private fun initializeMessageReferences(roomKey: String) {

        mRoom = roomKey
        mMessagesReference = database.child("demo_messages").child(mRoom)
        mNoRoomFound = false
        Log.i(TAG, "messageReferences Initialized ! roomKey ==> : " + roomKey + " \n")
        val messageListener = object : ChildEventListener {
            // Firebase delivers every existing child here before any new ones, so the stored
            // history and live messages reach the list through the same path.
            override fun onChildAdded(fireMsg: DataSnapshot, previousChildName: String?) {

                val msgObj = fireMsg.getValue(FireMessage::class.java)
                // A message counts as the local user's own when its sender id equals the local
                // profile id; this decides which side the adapter shows it on.
                val isMe = msgObj!!.getFrom() == mFromUserProfile.id
                val incomingMsg = DiscussionMessage(msgObj, isMe)
                pushToMessageList(incomingMsg)

                // Marks read only messages addressed to the local user that are unread and created
                // no later than LAST_MESSAGE_TIME_EXTRA, or all of them when the screen was opened
                // without it (from the users list or a match). The room's lastMessage is marked
                // read along with them.
                if (msgObj.getTo() == mFromUserProfile.id
                        && !msgObj.isRead
                        && msgObj.createdAt.toLong() <= (mLastMessageTime.toLongOrNull() ?: Long.MAX_VALUE)){
                    // Two writes follow: the message's read flag, and the read flag of the room's
                    // lastMessage.
                    if (fireMsg.key != null && fireMsg.key!!.isNotEmpty()) {
                        mMessagesReference.child(fireMsg.key.toString()).child("read").setValue(true)
                        database.child("demo_rooms").child(mRoom).child("lastMessage").child("read").setValue(true)
                    }
                }
            }

            // Edits, removals and moves are only logged, so the list keeps whatever it showed when
            // each message was added.
            override fun onChildChanged(fireMsg: DataSnapshot, previousChildName: String?) {
                Log.w(TAG, "onChildChanged from mMessagesReference Listener")
            }

            override fun onChildRemoved(fireMsg: DataSnapshot) {Log.w(TAG, "onChildRemoved")}
            override fun onChildMoved(fireMsg: DataSnapshot, previousChildName: String?) {Log.w(TAG, "onChildMoved")}
            override fun onCancelled(fireMsg: DatabaseError) {Log.w(TAG, "onCancelled")}
        }
        mMessageListener = mMessagesReference.addChildEventListener(messageListener)
    }

    /**
     * mMessagesReference is touched only when mMessageListener is set, and that field is assigned
     * after the reference, so the lateinit property is already initialised here.
     */
    override fun onDestroy() {
        mPresenceListener?.let { database.child("demo_members").child(mToUserId).removeEventListener(it) }
        mMessageListener?.let { mMessagesReference.removeEventListener(it) }
        super.onDestroy()
    }

    private fun playRingtoneForNewMessage(isMessageFromMe : Boolean){

        if (!isMessageFromMe){
            try {
                val notification : Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val r = RingtoneManager.getRingtone(applicationContext, notification)
                r.play()
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * push() creates the message key on the client before anything is written. The message is
     * first stored with status "pending" and switched to "sent" only in the success callback.
     */
    private fun pushMessage() {
        try {
            val refMessage = mMessagesReference.push()
            val id = refMessage.key
            val message =
                    FireMessage(mFromUserProfile.id,
                            mToUserId,
                            mInput.text.toString(),
                            status = "pending",
                            threadId = id!!)

            // The callback also refreshes the sender's lastSeenAt and copies the message into the
            // room's lastMessage.
            mMessagesReference.child(id).setValue(message)
                    .addOnSuccessListener {
                        mMessagesReference.child(id).child("status").setValue("sent")
                        database.child("demo_members").child(mFromUserProfile.id).child("lastSeenAt").setValue(Date().time.toString())
                        database.child("demo_rooms").child(mRoom).child("lastMessage").setValue(message)
                        // The copied message still carries "pending", so the status has to be
                        // overwritten separately here.
                        database.child("demo_rooms").child(mRoom).child("lastMessage").child("status").setValue("sent")
                        mRecyclerView.scrollToPosition(adapter.itemCount-1)
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG,"Sending message failed")
                    }
            // The input is cleared as soon as the write is queued, without waiting for its result.
            mInput.setText("")
            return

        }catch (e: UninitializedPropertyAccessException){
            Log.e(TAG, "Une variable n'a pas eté initialise")
            Log.e(TAG, e.message)
            e.printStackTrace()
        }catch (e : Exception){
            Log.e(TAG,e.message)
        }
        // Reached only through one of the catch blocks, because the successful path returns above.
        cannotSendMessageToast()
    }

    /**
     * A null message is ignored. The index always equals the current list size, so each message is
     * appended; for example, with 3 messages it is inserted at position 3.
     */
    private fun pushToMessageList(message: DiscussionMessage?) {

        if (message != null){
            try {
                var index = 0
                if (messagesList.size!=0){
                    index = messagesList.size
                }
                if (index == 0){
                    Log.i(TAG, "Premier texto")
                }
                // The add happens before the adapter is touched, so if the adapter is not built
                // yet the message still stays in the shared list.
                messagesList.add(index, message)
                adapter.notifyItemInserted(index)

                // The progress bar stays up until the first message arrives or until no room is
                // found.
                mProgressBar.visibility = View.GONE
                mRecyclerView.scrollToPosition(adapter.itemCount-1)
            }catch (e : UninitializedPropertyAccessException){
                Log.w(TAG,"Initialisation manquante quelque part")
                Log.w(TAG, e.message)
                e.printStackTrace()
            }catch (e: Exception){
                Log.e(TAG,"Error on pushToMessageList()")
                Log.w(TAG, e.message)
                e.printStackTrace()

            }
        }
    }

    /**
     * Empty input is ignored.
     */
    private fun sendMessage() {

        Log.w(TAG, "Room value ==> " + mRoom)
        if (mInput.text.isNullOrEmpty()){return}

        if (mNoRoomFound){
            Log.e(TAG, "No room found")
            val room = FireRoom(mFromUserProfile.id, mToUserId)

            val roomReference = database.child("demo_rooms").push()
            val newRoomID = roomReference.key
            // Must run before the writes below, because it sets mRoom, which the demo_rooms path
            // uses. It also attaches the listener that will deliver the message pushed next.
            initializeMessageReferences(newRoomID.toString())
            database.child("demo_rooms").child(mRoom).setValue(room)

            // Both demo_user_rooms entries get the new id, so either user's next lookup resolves
            // this room.
            database.child("demo_user_rooms").child(mToUserId).child(mFromUserProfile.id).setValue(newRoomID)
            database.child("demo_user_rooms").child(mFromUserProfile.id).child(mToUserId).setValue(newRoomID)
        }
        pushMessage()
    }

    /**
     * Binds the views and shows the progress bar, then starts the avatar read that builds the
     * adapter.
     */
    private fun setUI() {
        title = mToUsername
        mRecyclerView = findViewById(R.id.msg_recycle_view)
        mProgressBar = findViewById(R.id.discussion_activity_progress_bar)
        mInput = findViewById(R.id.message_input_edit_text)
        mSendBtn = findViewById(R.id.send_message_btn)
        mSendBtn.setOnClickListener(this)
        mProgressBar.visibility = View.VISIBLE
        initialiseRecycleView()
    }

    /**
     * Only the send button is handled; clicks from any other view do nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            mSendBtn.id ->{
                sendMessage()
            }
        }
    }
}
