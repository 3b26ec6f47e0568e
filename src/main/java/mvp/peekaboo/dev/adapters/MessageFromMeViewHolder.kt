/*
 * Holds the views of one row for a message sent by the current user. Each view is found by id
 * once, when the holder is created, and checked is the read indicator.
 */
package mvp.peekaboo.dev.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import mvp.peekaboo.dev.R

class MessageFromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val content = itemView.findViewById<TextView>(R.id.item_content_from_text_view)
    val datetime = itemView.findViewById<TextView>(R.id.message_from_me_item_datetime)
    val checked = itemView.findViewById<ImageView>(R.id.img_message_read)
    val picture = itemView.findViewById<CircleImageView>(R.id.message_from_me_item_picture)
}
