package mvp.peekaboo.dev.model

import java.util.Date

/**
 * A chat message as stored under demo_messages/<room>. createdAt is epoch milliseconds as text,
 * set when the message is made; isRead is stored under the key "read". The sender and receiver
 * are read through getFrom() and getTo(), which Firebase also maps to the keys "from" and "to".
 */
class FireMessage(private var from: String = "",
                  @get:JvmName("to") var to: String = "",
                  var content: String = "",
                  var status: String = "",
                  var threadId: String = "",
                  var createdAt: String = Date().time.toString(),
                  var isRead: Boolean = false) {

    fun getFrom(): String = from

    fun setFrom(from: String) {
        this.from = from
    }

    fun getTo(): String = to
}
