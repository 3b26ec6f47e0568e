package mvp.peekaboo.dev.model

/**
 * A chat room between two users, as stored under demo_rooms/<room>.
 */
data class FireRoom(var fromId: String = "", var toId: String = "")
