package mvp.peekaboo.dev

import mvp.peekaboo.dev.Utils.retrofitCalls.LocationCalls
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Records which callback of a *Calls request was reached, and with what body. */
class Replies : UserProfileCalls.Callbacks, SettingsCalls.Callbacks, ProfileEditionCalls.Callbacks,
        UserAvatarCalls.Callbacks, LocationCalls.Callbacks {
    var reached: String? = null
    var body: Any? = null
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
}

/** Makes a request through the app's *Calls class and waits for its callback. */
fun reply(request: (Replies) -> Unit): Replies = Replies().also { request(it); waitUntil { it.reached != null } }

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {

    @Test
    fun anUnknownUserReachesEachCallsFailureCallback() {
        server // started here, as no sign-up starts it
        val id = UUID.randomUUID().toString()
        assertEquals("profileFailure", reply { UserProfileCalls.fetchProfile(it, id) }.reached)
        assertEquals("settingsFailure", reply { SettingsCalls.fetchSettings(it, id) }.reached)
        assertEquals("settingsBadResponse", reply { SettingsCalls.updateSettings(it, UserSettings().apply { this.id = id }) }.reached)
        assertEquals("profileBadResponse", reply { ProfileEditionCalls.updateProfile(it, UserProfile().apply { this.id = id }) }.reached)
        assertEquals("avatarFailure", reply { UserAvatarCalls.updateAvatarUrl(it, AvatarURLRequest().apply { this.id = id }) }.reached)
        assertEquals("locationFailure", reply { LocationCalls.updateUserLocation(it, UserPosition().apply { this.id = id }) }.reached)
    }

    @Test
    fun aKnownUserReachesTheSuccessCallbackWithTheBody() {
        val id = signUpOnServer("+3362${System.nanoTime() % 10000000}").getString("id")
        val profile = reply { UserProfileCalls.fetchProfile(it, id) }
        assertEquals(listOf("profile", id), listOf(profile.reached, (profile.body as UserProfile).id))
        val settings = reply { SettingsCalls.fetchSettings(it, id) }
        assertEquals(listOf("settings", 50), listOf(settings.reached, (settings.body as UserSettings).maxDistance))
        val avatar = reply { UserAvatarCalls.updateAvatarUrl(it, AvatarURLRequest().apply { this.id = id; avatarUrl = "file:/a.jpg" }) }
        assertEquals(listOf("avatar", "file:/a.jpg"), listOf(avatar.reached, (avatar.body as UserProfile).avatarUrl))
        val location = reply { LocationCalls.updateUserLocation(it, UserPosition().apply { this.id = id; latitude = "48.8" }) }
        assertEquals(listOf("location", "48.8"), listOf(location.reached, (location.body as UpdateLocationResponse).latitude))
    }
}
