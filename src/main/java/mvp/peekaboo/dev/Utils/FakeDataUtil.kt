/*
 * Builds a UserProfile filled with random values from the javafaker library. One Faker instance,
 * held in the companion object, serves every call.
 */
package mvp.peekaboo.dev.Utils

import com.github.javafaker.Faker
import mvp.peekaboo.dev.model.UserProfile

class FakeDataUtil {

    companion object {
        var mFaker = Faker()

        fun getUserProfile(): UserProfile {
            val userProfile = UserProfile()
            userProfile.id = mFaker.idNumber().valid()
            userProfile.username = mFaker.name().username()
            userProfile.firstname = mFaker.name().firstName()
            userProfile.lastName = mFaker.name().lastName()
            userProfile.avatarUrl = mFaker.avatar().image()
            userProfile.phoneNumber = mFaker.phoneNumber().phoneNumber()
            // The age is stored as a string, and javafaker treats the upper bound of 100 as
            // exclusive.
            userProfile.age = mFaker.number().numberBetween(0, 100).toString()
            userProfile.country = mFaker.address().country()
            userProfile.location = mFaker.address().fullAddress()
            // The two flags are drawn independently, so both, one or neither may be true.
            userProfile.lookingForMen = mFaker.bool().bool()
            userProfile.lookingForWomen = mFaker.bool().bool()
            return userProfile
        }
    }
}
