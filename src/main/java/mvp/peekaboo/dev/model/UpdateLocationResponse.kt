/*
 * Extends the inherited id and coordinate fields with state, city, street and owner, each mapped
 * by Gson to its JSON key.
 */
package mvp.peekaboo.dev.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateLocationResponse : UserPosition() {

    @Expose
    @SerializedName("state")
    var state: String = ""

    @Expose
    @SerializedName("city")
    var city: String = ""

    @Expose
    @SerializedName("street")
    var street: String = ""

    @Expose
    @SerializedName("owner")
    var owner: String = ""

}
