/*
 * Holds a room name together with its list of message strings.
 */
package mvp.peekaboo.dev.model

class UnreadMessage {
    var room: String = ""
    var messages: List<String> = ArrayList()
}
