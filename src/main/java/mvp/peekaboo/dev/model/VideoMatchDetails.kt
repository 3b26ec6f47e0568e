/*
 * Gson maps the JSON fields token and name onto these properties, and toString serializes the
 * instance back to JSON.
 */
package mvp.peekaboo.dev.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VideoMatchDetails {
    @SerializedName("token")
    @Expose
    var token: String = ""

    @SerializedName("name")
    @Expose
    var name: String = ""

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
