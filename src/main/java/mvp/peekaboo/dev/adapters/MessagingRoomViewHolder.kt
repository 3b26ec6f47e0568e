/*
 * Looks up each row's views by id once, when the holder is made, so binding does not search the
 * layout again. The notification and read markers are Buttons, which the adapter only shows or
 * hides.
 */
package mvp.peekaboo.dev.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import mvp.peekaboo.dev.R

class MessagingRoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val picture: ImageView = itemView.findViewById(R.id.fragment_messaging_room_item_picture)
    val roomName: TextView = itemView.findViewById(R.id.fragment_messaging_room_item_title)
    val roomLastMessage: TextView = itemView.findViewById(R.id.fragment_messaging_room_item_subtitle)
    val roomLastMessageTime: TextView = itemView.findViewById(R.id.fragment_messaging_room_item_hour)
    val notification: Button = itemView.findViewById(R.id.new_message_image_btn)
    val read: Button = itemView.findViewById(R.id.ic_message_read)
}
