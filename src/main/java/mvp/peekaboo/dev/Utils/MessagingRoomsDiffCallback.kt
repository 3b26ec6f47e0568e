/*
 * Tells DiffUtil how an old list of messaging rooms differs from a new one. Two rooms count as the
 * same item when their roomId values match, and DiffUtil asks about contents only for such matched
 * pairs.
 */
package mvp.peekaboo.dev.Utils

import android.support.v7.util.DiffUtil
import mvp.peekaboo.dev.model.MessagingRoom

class MessagingRoomsDiffCallback(val mOldList: List<MessagingRoom>, val mNewList: List<MessagingRoom>): DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMessagingRoom = mOldList[oldItemPosition]
        val newMessagingRoom = mNewList[newItemPosition]
        val oldLastMessage = oldMessagingRoom.lastMessage
        val newLastMessage = newMessagingRoom.lastMessage
        // Only the createdAt value of the last message is compared, so a room redraws only when
        // its latest message time changes.
        return oldLastMessage.createdAt == newLastMessage.createdAt
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return mOldList[oldItemPosition].roomId == mNewList[newItemPosition].roomId
    }

    override fun getNewListSize():Int{
        return mNewList.size
    }

    override fun getOldListSize():Int{
        return mOldList.size
    }

}
