/*
 * Checks that each retrofitCalls helper sends the server's answer to the matching callback. An
 * unknown id reaches a failure or bad-response callback, and a signed-up id reaches the success
 * callback with the body. A request still pending does not keep its caller reachable. Replies
 * implements every callback interface and records the name of the last callback reached, along
 * with its value. reply blocks until some callback has fired, while requestForAClosedScreen keeps
 * only a weak reference, so garbage collection shows whether the request holds on to its caller.
 */
package mvp.peekaboo.dev

import android.os.Looper
import mvp.peekaboo.dev.Utils.retrofitCalls.LocationCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.LoginCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.VideoMatchingCall
import mvp.peekaboo.dev.model.FacebookSignRequest
import mvp.peekaboo.dev.model.VideoMatchDetails
import mvp.peekaboo.dev.Utils.retrofitCalls.ProfileEditionCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.SettingsCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.UserAvatarCalls
import mvp.peekaboo.dev.Utils.retrofitCalls.UserProfileCalls
import mvp.peekaboo.dev.model.AvatarURLRequest
import mvp.peekaboo.dev.model.UpdateLocationResponse
import mvp.peekaboo.dev.model.UserPosition
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.util.UUID

/** Records which callback of a *Calls request was reached, and with what body. */
class Replies : UserProfileCalls.Callbacks, SettingsCalls.Callbacks, ProfileEditionCalls.Callbacks,
        UserAvatarCalls.Callbacks, LocationCalls.Callbacks, LoginCalls.Callbacks, VideoMatchingCall.Callbacks {
    /**
     * This stays null until the first callback. reply waits on it, and each later callback
     * overwrites it.
     */
    var reached: String? = null
    var body: Any? = null
    /**
     * Every override funnels through here. Failure callbacks pass no value, so they reset body to
     * null.
     */
    private fun got(name: String, value: Any? = null) { body = value; reached = name }
    override fun onProfileDetailsResponse(response: UserProfile?) = got("profile", response)
    override fun onProfileDetailsFailure() = got("profileFailure")
    override fun onSettingsDetailsResponse(response: UserSettings?) = got("settings", response)
    override fun onSettingsDetailsFailure() = got("settingsFailure")
    override fun onUpdatedSettingsResponse(response: UserSettings?) = got("settingsSaved", response)
    override fun onUpdatedSettingsBadResponse() = got("settingsBadResponse")
    override fun onUpdatedSettingsFailure(t: Throwable) = got("settingsSaveFailure")
    override fun onUpdatedProfileResponse(response: UserProfile?) = got("profileSaved", response)
    override fun onUpdatedProfileBadResponse() = got("profileBadResponse")
    override fun onUpdatedProfileFailure(t: Throwable?) = got("profileSaveFailure")
    override fun onAvatarURLSuccessfullyUpdated(response: UserProfile?) = got("avatar", response)
    override fun onAvatarURLUpdateFailed() = got("avatarFailure")
    override fun onLocationUpdatedResponse(response: UpdateLocationResponse?) = got("location", response)
    override fun onLocationUpdatedFailure() = got("locationFailure")
    override fun onFacebookDatasPostSuccess(response: UserProfile?) = got("facebook", response)
    override fun onFacebookDatasPostFailure() = got("facebookFailure")
    override fun onDetailsResponse(response: VideoMatchDetails?) = got("details", response)
    override fun onDetailsFailure() = got("detailsFailure")
}

/** Makes a request through the app's *Calls class and waits for its callback. */
fun reply(request: (Replies) -> Unit): Replies = Replies().also { request(it); waitUntil { it.reached != null } }

/** Makes a request for a caller that nothing else holds, as a closed screen; returns a weak hold on that caller. */
fun requestForAClosedScreen(request: (Replies) -> Unit): WeakReference<Replies> = WeakReference(Replies().also(request))

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {

    @Test
    fun anUnknownUserReachesEachCallsFailureCallback() {
        server // started here, as no sign-up starts it
        // A random UUID gives an id that no signed-up user on the server has.
        val id = UUID.randomUUID().toString()
        assertEquals("profileFailure", reply { UserProfileCalls.fetchProfile(it, id) }.reached)
        assertEquals("settingsFailure", reply { SettingsCalls.fetchSettings(it, id) }.reached)
        // For an unknown id, the settings and profile updates are expected on their bad-response
        // callbacks, while the fetches and the avatar and location updates go to their failure
        // callbacks.
        assertEquals("settingsBadResponse", reply { SettingsCalls.updateSettings(it, UserSettings().apply { this.id = id }) }.reached)
        assertEquals("profileBadResponse", reply { ProfileEditionCalls.updateProfile(it, UserProfile().apply { this.id = id }) }.reached)
        assertEquals("avatarFailure", reply { UserAvatarCalls.updateAvatarUrl(it, AvatarURLRequest().apply { this.id = id }) }.reached)
        assertEquals("locationFailure", reply { LocationCalls.updateUserLocation(it, UserPosition().apply { this.id = id }) }.reached)
    }

    @Test
    fun aKnownUserReachesTheSuccessCallbackWithTheBody() {
        // nanoTime modulo 10000000 adds up to seven digits, so each run signs up a new phone. The
        // id comes from the profile JSON that the pin step returns.
        val id = signUpOnServer("+3362${System.nanoTime() % 10000000}").getString("id")
        val profile = reply { UserProfileCalls.fetchProfile(it, id) }
        assertEquals(listOf("profile", id), listOf(profile.reached, (profile.body as UserProfile).id))
        val settings = reply { SettingsCalls.fetchSettings(it, id) }
        // 50 is the maxDistance the server gives a newly signed-up user.
        assertEquals(listOf("settings", 50), listOf(settings.reached, (settings.body as UserSettings).maxDistance))
        val avatar = reply { UserAvatarCalls.updateAvatarUrl(it, AvatarURLRequest().apply { this.id = id; avatarUrl = "file:/a.jpg" }) }
        // A successful avatar update answers with the whole updated profile, so the new URL is
        // read from a UserProfile.
        assertEquals(listOf("avatar", "file:/a.jpg"), listOf(avatar.reached, (avatar.body as UserProfile).avatarUrl))
        val location = reply { LocationCalls.updateUserLocation(it, UserPosition().apply { this.id = id; latitude = "48.8" }) }
        // The location answer echoes the latitude back as the same string it was sent.
        assertEquals(listOf("location", "48.8"), listOf(location.reached, (location.body as UpdateLocationResponse).latitude))
    }

    @Test
    fun aPendingRequestNeitherKeepsNorCallsAClosedScreen() {
        val id = signUpOnServer("+3366${System.nanoTime() % 10000000}").getString("id")
        // All eight request kinds are listed, including the Facebook post and the video details,
        // which the other tests never call.
        val requests = listOf<(Replies) -> Unit>({ UserProfileCalls.fetchProfile(it, id) }, { SettingsCalls.fetchSettings(it, id) },
                { SettingsCalls.updateSettings(it, UserSettings().apply { this.id = id }) },
                { ProfileEditionCalls.updateProfile(it, UserProfile().apply { this.id = id }) },
                { UserAvatarCalls.updateAvatarUrl(it, AvatarURLRequest().apply { this.id = id }) },
                { LocationCalls.updateUserLocation(it, UserPosition().apply { this.id = id }) },
                { LoginCalls.postFacebookData(it, FacebookSignRequest().apply { facebookId = id }) },
                { VideoMatchingCall.getVideoCallDetails(it, id) })
        for (request in requests) {
            // The answer waits on the main thread, which does not run here: only the request holds the caller.
            val caller = requestForAClosedScreen(request)
            val end = System.currentTimeMillis() + 5000
            // System.gc is requested repeatedly for up to 5 s, because the weak reference clears
            // only once a collection runs and nothing else reaches the caller.
            while (caller.get() != null && System.currentTimeMillis() < end) { System.gc(); Thread.sleep(20) }
            assertNull(caller.get())
        }
        shadowOf(Looper.getMainLooper()).idle() // the answers find no caller
    }
}
