/*
 * Checks how the app's phone-side stores handle partial writes, reading each result back through
 * the app's own getters. A second profile write keeps some stored values and overwrites others. A
 * settings write takes its id from the stored profile and stores only part of what it is given.
 * Avatar flag updates skip any argument passed as null.
 */
package mvp.peekaboo.dev

import mvp.peekaboo.dev.Utils.AvatarManager
import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager
import mvp.peekaboo.dev.model.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {

    @Test
    fun storingAProfileKeepsStoredValuesForEmptyFieldsButAlwaysWritesGenderAndFlags() {
        // The first write fills every field that the second write leaves empty.
        UserProfileManager.storeInPhone(app(), UserProfile().apply {
            id = "u1"; username = "neo"; age = "30"; gender = "Woman"; avatarUrl = "file:/a.jpg"
        })
        // Only age and lookingForMen are set here; id, username and avatarUrl stay at whatever
        // UserProfile() gives them.
        UserProfileManager.storeInPhone(app(), UserProfile().apply { age = ""; lookingForMen = false })
        val stored = UserProfileManager.getProfileFromLocalStorage(app())
        // Expected values: id, username and avatarUrl survive from the first write. Age reads back
        // "18", not "30", and gender reads back "", not "Woman". lookingForMen takes the new
        // false, and lookingForWomen, which neither write sets, reads true.
        assertEquals(listOf("u1", "neo", "file:/a.jpg", "18", "", false, true), listOf(stored.id, stored.username,
                stored.avatarUrl, stored.age, stored.gender, stored.lookingForMen, stored.lookingForWomen))
    }

    @Test
    fun settingsTakeTheProfileIdAndStoreOnlyTheFlagsAndDistance() {
        // This puts "profile-id" in the profile file, which the settings getter is expected to
        // report instead of "other".
        storeOnPhone("profile-id", "neo")
        UserSettings.storeOnPhone(app(), UserSettings().apply {
            id = "other"; enableMessages = false; messageLikes = true; inAppSounds = true; maxDistance = 70
            ageRangeMin = 25; ageRangeMax = 40
        })
        val s = UserSettings.getSettingsFromSharedPreferences(app())
        // The flags and distance come back as written, but the age range reads 18 and 30 instead
        // of 25 and 40, so this call does not store it.
        assertEquals(listOf("profile-id", false, true, true, 70, 18, 30),
                listOf(s.id, s.enableMessages, s.messageLikes, s.inAppSounds, s.maxDistance, s.ageRangeMin, s.ageRangeMax))
    }

    @Test
    fun aNullAvatarFlagLeavesThatFlagAsItWas() {
        // Trace: (true, null) gives (true, false), so the second flag starts out false. Then
        // (null, true) gives (true, true), and (false, null) gives (false, true).
        AvatarManager.updateAvatarUrlCheckerValues(true, null, app())
        assertEquals(Pair(true, false), AvatarManager.getAvatarUrlCheckerValues(app()))
        AvatarManager.updateAvatarUrlCheckerValues(null, true, app())
        assertEquals(Pair(true, true), AvatarManager.getAvatarUrlCheckerValues(app()))
        AvatarManager.updateAvatarUrlCheckerValues(false, null, app())
        assertEquals(Pair(false, true), AvatarManager.getAvatarUrlCheckerValues(app()))
    }
}
