package mvp.peekaboo.dev.model

/**
 * A chat with another user and the time it was created
 */
data class FireBaseChat(var with : String = "", var createdAt : String = "")
