package mvp.peekaboo.dev.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.ItemClickSupport
import mvp.peekaboo.dev.Utils.Utils
import mvp.peekaboo.dev.adapters.UsersListAdapter
import mvp.peekaboo.dev.database.PeekabooDatabase
import mvp.peekaboo.dev.database.dao.MatchedUserDao
import mvp.peekaboo.dev.database.dao.UserProfileDao
import mvp.peekaboo.dev.model.StorageVariable
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.tasks.StoreMatchedUserAsyncTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * UsersListActivity displays a list of all user from Peekaboo
 */

class UsersListActivity: AppCompatActivity(), StoreMatchedUserAsyncTask.Listeners {

    private val env = AppEnvironment()
    private val sharedPreferencesFilesKey = SharedPreferencesFilesKey()

    private lateinit var mUserListRecyclerView: RecyclerView
    private lateinit var adapter: UsersListAdapter
    private lateinit var usersList:MutableList<UserProfile>
    private lateinit var swipeToRefreshLayout: SwipeRefreshLayout
    private lateinit var mSpinner: ProgressBar
    private lateinit var mBtnTryAgain: Button
    private lateinit var mNotificationLayout: LinearLayout

    private var mCurrentUserId: String = ""
    // One request queue for every fetch of this screen, stopped when the screen is destroyed.
    private var queue: RequestQueue? = null

    private lateinit var mUserDao: UserProfileDao
    private lateinit var mMatchDao: MatchedUserDao

    /**
     * The store result is not used; the list is updated before the task runs.
     */
    override fun onUserSuccessfullyInserted(isSaved: Boolean) { }

    /**
     * Up closes this screen instead of starting a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users_list)
        // Get the Toolbar and set the ToolBar as the ActionBar
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)
        // Set the title of the ToolBar
        supportActionBar!!.subtitle = "Matches and Peekaboo matches"
        // Show the Up button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Initialize Dao objects
        val dbInstance = PeekabooDatabase.getInstance(this)
        mUserDao = dbInstance.userProfileDao()
        mMatchDao = dbInstance.matchedUserDao()

        // set up UI
        setUI()

        // Get users list
        fetchUsersList()
    }

    private fun setUI(){
        // Link UI to developers variables
        mNotificationLayout = findViewById(R.id.notification_layout_users_list)
        mUserListRecyclerView = findViewById(R.id.users_list_recycler_view)
        swipeToRefreshLayout = findViewById(R.id.swiperefresh)
        mSpinner = findViewById(R.id.users_list_progress_bar)
        mBtnTryAgain = findViewById(R.id.retry_btn_users_list)
        // Intially hide the notification layout
        mNotificationLayout.visibility = View.GONE
        mBtnTryAgain.setOnClickListener { fetchUsersList() }
        // set on click listener upon each item inside the RecyclerView
        configureOnClickRecyclerView()

        // Set list refresh listener
        swipeToRefreshLayout.setOnRefreshListener { fetchUsersList() }
        // The adapter holds this same list, so later adds must go through usersList and then
        // notify the adapter.
        usersList = mutableListOf()
        adapter = UsersListAdapter(usersList, GlideApp.with(this))
        mUserListRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayout.VERTICAL,false)
        mUserListRecyclerView.adapter = adapter
        // Get the current user id
        val settings = this.getSharedPreferences(sharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE) ?: return
        // Falls back to an empty id when none is stored; that value goes into the request URL and
        // the "from" extra.
        mCurrentUserId = settings.getString(StorageVariable.ID_KEY.value,"")
    }

    /**
     * true stops the swipe indicator and hides the spinner; false starts the indicator and shows
     * the spinner.
     */
    private fun disableFetchingWidgets(disable: Boolean){
        var visibility: Int = View.GONE
        if(disable){
            swipeToRefreshLayout.isRefreshing = false
            visibility = View.GONE
        }
        // Otherwise enable
        else{
            swipeToRefreshLayout.isRefreshing = true
            visibility = View.VISIBLE
        }
        mSpinner.visibility = visibility
    }
    private fun fetchUsersList(){
        Log.i(TAG,"Fetching users list")
        mSpinner.visibility = View.VISIBLE
        mNotificationLayout.visibility = View.GONE
        // Create an http request to get the list of all users
        try{
            // Create a Volley request queue
            val queue = this.queue ?: Volley.newRequestQueue(this).also { this.queue = it }
            // form the url
            val url = "${env.route_getUsers}${mCurrentUserId}&limit=${0}"
            // Create the request
            val usersRequest = JsonArrayRequest(Request.Method.GET, url, null,
                    Response.Listener<JSONArray> {
                       // on success
                        if(it.length() > 0) {
                            // getJSONObject, getString and getBoolean throw when an entry or key
                            // is missing. This runs in the response callback, outside the try
                            // around the request, so such an entry is skipped here.
                            for (indexUser in 0 until it.length()) {
                                try {
                                    addJsonUserProfileToList(it.getJSONObject(indexUser))
                                } catch (e: JSONException) {
                                    Log.e(TAG, "Skipping a user entry : ${e.message}")
                                }
                            }
                        }else{
                            Utils.presentAlert(this, "", "No users found")
                        }
                        mNotificationLayout.visibility = View.GONE
                        // Success and error both end here, so the spinner and refresh indicator
                        // stop whichever way the request ends.
                        disableFetchingWidgets(true)
                    },
                    Response.ErrorListener { error ->
                        // On failure
                        Log.e(TAG, "Failed to log users")
                        // Shows the retry button; fetchUsersList hides this layout again before
                        // the next attempt.
                        mNotificationLayout.visibility = View.VISIBLE
                        disableFetchingWidgets(true)
                    })
            // The same queue serves each retry and pull to refresh.
            queue.add(usersRequest)
        }catch (e: Exception){
            // Only errors from building or queueing the request reach this block.
            disableFetchingWidgets(true)
            Utils.presentAlert(this, "Error", "An error occured ! Try again please")
            Log.e(TAG, "Failed to fetch user list : ${e.message}")
            e.printStackTrace()
        }

    }
    private fun addJsonUserProfileToList(jsonUserProfile: JSONObject){
        // Init UserProfile from a JSON
        var userProfile = UserProfile()
        userProfile.id = jsonUserProfile.getString("id")
        // A JSON null username reads as empty, so the anonymous name below applies.
        userProfile.username = if (jsonUserProfile.isNull("username")) "" else jsonUserProfile.getString("username")
        userProfile.age = jsonUserProfile.getString("age")
        userProfile.gender = jsonUserProfile.getString("gender")
        userProfile.lookingForMen = jsonUserProfile.getBoolean("lookingForMen")
        userProfile.lookingForWomen = jsonUserProfile.getBoolean("lookingForWomen")
        // Check if username is null
        if(userProfile.username.isNullOrEmpty()) userProfile.username = resources.getString(R.string.anonyme_user)
        // Add user into users list
        addUserProfileObjectToUsersList(userProfile)
    }
    private fun addUserProfileObjectToUsersList(userProfileObject: UserProfile){
        try{
            // Check if the current user list contains the user profile object
            val alreadyExist = usersList.any { user -> user.id == userProfileObject.id }
            if(!alreadyExist){
                // Add user profile into user list
                // Appended, so the list keeps the server's order.
                val insertIndex = usersList.size
                usersList.add(insertIndex, userProfileObject)
                // Must follow the add with the same index so the adapter's position matches
                // usersList.
                adapter.notifyItemInserted(insertIndex)
                // Execute store user operation
                StoreMatchedUserAsyncTask().execute(StoreMatchedUserAsyncTask.StoretaskParams(this, mMatchDao, mUserDao, userProfileObject))
            }
        }catch (e: Exception){
            Log.e(TAG, "Adding user to list failed ==> ${e.message}")
            e.printStackTrace()
        }

    }
    override fun onDestroy() {
        queue?.run { cancelAll(RequestQueue.RequestFilter { true }); stop() }
        super.onDestroy()
    }
    private fun configureOnClickRecyclerView(){
        ItemClickSupport.addTo(mUserListRecyclerView, R.layout.fragment_messaging_room_item)
                .setOnItemClickListener { _, position, _ ->
                    val currentUser = adapter.getUser(position)
                    openDiscussion(currentUser)
                }
    }
    private fun openDiscussion(user: UserProfile){
        // Create destination activity, send user data and view activity on screen
        var intent = Intent(this, DiscussionActivity::class.java)
        intent.putExtra("from", mCurrentUserId)
        intent.putExtra(DiscussionActivity.TO_USER_ID_EXTRA, user.id)
        intent.putExtra(DiscussionActivity.TO_USER_USERNAME_EXTRA, user.username)
        startActivity(intent)
        // This screen is finished, so Back from the discussion does not return to the list.
        finish()
    }
    companion object {
        private const val TAG: String = "UsersList"
    }
}
