package mvp.peekaboo.dev

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mvp.peekaboo.dev.controller.SharedPreferencesFilesKey
import mvp.peekaboo.dev.model.StorageVariable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import server.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The server stand-in at the app's default address, started once for all tests by the first that names it. */
val server: StubServer by lazy { StubServer.start(8089) }

/** What both video screens need granted to make their local tracks. */
val VIDEO_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

fun grantVideoPermissions() = shadowOf(app() as Application).grantPermissions(*VIDEO_PERMISSIONS)

/**
 * Checks the activity's last permission request asked for these permissions and answers it as the system's
 * dialog does: its result reaches the activity's onRequestPermissionsResult with the request's code.
 */
fun answerPermissionRequest(activity: Activity, permissions: List<String>, answer: Int): ShadowActivity.PermissionsRequest {
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(permissions, request.requestedPermissions.toList())
    if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app() as Application).grantPermissions(*request.requestedPermissions)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { answer }))
    return request
}

/** A private field of a screen, as the screen holds it. */
@Suppress("UNCHECKED_CAST")
fun <T> fieldOf(screen: Any, name: String): T = screen.javaClass.getDeclaredField(name).run { isAccessible = true; get(screen) } as T

/** Runs the main looper until the condition holds, waiting for network and background threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
        Thread.sleep(20)
    }
}

/** Starts Picasso's content provider, as Android does at the app's start and Robolectric does not. */
fun installPicasso() {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
}

/** Answers the gallery pick the activity started with a small PNG picture, as the gallery app would. */
fun answerGalleryPick(activity: Activity, name: String) {
    val picture = File(app().cacheDir, "$name.png")
    picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picture)))
}

fun app(): Context = RuntimeEnvironment.getApplication()

fun profilePrefs() = app().getSharedPreferences(SharedPreferencesFilesKey.USER_PROFILE_FILE_KEY, Context.MODE_PRIVATE)

fun storeOnPhone(id: String, username: String) {
    profilePrefs().edit().putString(StorageVariable.ID_KEY.value, id)
            .putString(StorageVariable.USERNAME_KEY.value, username).commit()
}

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** Signs a phone up on the server the way the app does (phone verify, then the pin); returns the profile. */
fun signUpOnServer(phone: String): JSONObject {
    serverRequest("POST", "phone/verify", JSONObject().put("phone", phone).put("country", "France"))
    return serverRequest("POST", "phone/pin", JSONObject().put("phone", phone).put("pin", server.pinFor(phone)))
}

/** Sends a JSON body to a route of the server, as another of its clients would; returns the JSON answer. */
fun serverRequest(method: String, route: String, body: JSONObject): JSONObject {
    val connection = URL("http://localhost:${server.port()}/$route").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

/** The value at a path of the Firebase tree, read the way the app reads it. */
fun readFirebase(path: String): DataSnapshot {
    var snapshot: DataSnapshot? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) { snapshot = dataSnapshot }
        override fun onCancelled(databaseError: DatabaseError) {}
    })
    waitUntil { snapshot != null }
    return snapshot!!
}

/** The texts a screen shows, in layout order. */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
