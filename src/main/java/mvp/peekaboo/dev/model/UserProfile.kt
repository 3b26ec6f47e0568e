/*
 * Describes one user's profile both as a Room entity keyed by id and as a Gson JSON object.
 * UserProfileManager copies only some of these fields into shared preferences and back, and it
 * does not persist bio, tagline, country, location, avatar or avatarFd.
 */
package mvp.peekaboo.dev.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity
class UserProfile {

    /**
     * As the Room primary key, two profiles with the same id refer to one row, and the key
     * defaults to empty.
     */
    @field:Expose
    @field:SerializedName("id")
    @field:PrimaryKey
    var id: String = ""

    @field:Expose
    @field:SerializedName("phoneNumber")
    var phoneNumber: String = ""

    @field:Expose
    @field:SerializedName("firstname")
    var firstname: String = ""

    @field:Expose
    @field:SerializedName("lastName")
    var lastName: String = ""

    @field:Expose
    @field:SerializedName("username")
    var username: String = ""

    /**
     * Age is kept as text and defaults to "18", the same value as the manager's DEFAULT_AGE_VALUE,
     * so a new profile and a missing stored age agree.
     */
    @field:Expose
    @field:SerializedName("age")
    var age: String = "18"

    @field:Expose
    @field:SerializedName("tagline")
    var tagline: String = ""

    @field:Expose
    @field:SerializedName("gender")
    var gender: String = ""

    @field:Expose
    @field:SerializedName("country")
    var country: String = ""

    @field:Expose
    @field:SerializedName("location")
    var location: String = ""

    @field:Expose
    @field:SerializedName("avatarFd")
    var avatarFd: String = ""

    @field:Expose
    @field:SerializedName("avatar")
    var avatar: String = ""

    /**
     * The manager stores and restores this field, not avatar or avatarFd, under AVATAR_KEY.
     */
    @field:Expose
    @field:SerializedName("avatarUrl")
    var avatarUrl: String = ""

    /**
     * Both preference flags default to true, which matches the defaults the manager uses when
     * reading them.
     */
    @field:Expose
    @field:SerializedName("lookingForWomen")
    var lookingForWomen: Boolean = true

    @field:Expose
    @field:SerializedName("lookingForMen")
    var lookingForMen: Boolean = true

    @field:Expose
    @field:SerializedName("bio")
    var bio: String = ""

    @field:Expose
    @field:SerializedName("facebookId")
    var facebookId: String = ""

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
