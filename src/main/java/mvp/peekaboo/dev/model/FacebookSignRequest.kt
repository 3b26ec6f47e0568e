/*
 * Holds a Facebook id plus email, phone, names and country as strings that default to empty, and
 * its toString renders them as JSON through Gson.
 */
package mvp.peekaboo.dev.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FacebookSignRequest  {

    @Expose @SerializedName("facebookId") var facebookId = ""

    @Expose @SerializedName("email") var email  =""

    @Expose @SerializedName("phone") var phone = ""

    @Expose @SerializedName("firstname") var firstname =""

    @Expose @SerializedName("lastName")var lastName =""

    @Expose @SerializedName("country") var country = ""



    override fun toString(): String {
        val gson = Gson()

        return gson.toJson(this)
    }
}
