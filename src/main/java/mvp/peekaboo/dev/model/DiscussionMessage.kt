package mvp.peekaboo.dev.model

/**
 * A message of a discussion as shown in the message list;
 * fromMe tells whether the current user sent it
 */
data class DiscussionMessage(val fireMessage : FireMessage = FireMessage(),
                             val fromMe : Boolean = false){
}
