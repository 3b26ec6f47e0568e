/*
 * Describes a chat room and its last message; every field is read-only with a default.
 */
package mvp.peekaboo.dev.model

data class MessagingRoom(
    val username: String = "",
    val createdAt: String = "",
    val lastMessage: FireMessage = FireMessage(),
    val userId: String = "",
    val roomId: String = "",

    val avatarUrl: String = ""
)
