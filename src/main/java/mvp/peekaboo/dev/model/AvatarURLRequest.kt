package mvp.peekaboo.dev.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Request body used when updating a user's avatarUrl;
 * the id tells which user the url belongs to
 */
class AvatarURLRequest {

    /**
     * Both fields default to empty strings and must be filled before sending.
     */
    @Expose @SerializedName("id") var id =""

    @Expose @SerializedName("avatarUrl") var avatarUrl =""

    /**
     * Returns the request as Gson JSON.
     */
    override fun toString(): String {
        val gson = Gson()

        return gson.toJson(this)
    }
}
