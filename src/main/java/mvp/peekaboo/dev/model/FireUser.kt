/*
 * Holds a user's profile; each property is a var with a default, so an empty instance can be
 * filled in later.
 */
package mvp.peekaboo.dev.model

/**
 * Age is kept as text, and both looking-for flags start true.
 */
data class FireUser(
    var id: String = "",
    var phoneNumber : String = "",
    var firstname : String = "",
    var lastName : String = "",
    var username: String = "",
    var age: String = "18",
    var tagline: String = "",
    var gender: String = "",
    var avatarFd : String = "",
    var avatar : String = "",
    var avatarUrl : String = "",
    // Preferences
    var lookingForWomen: Boolean = true,
    var lookingForMen: Boolean = true,
    var bio : String = "",
    var lastSeenAt : String = "",
    var facebookId: String = ""
)
