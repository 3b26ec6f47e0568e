/*
 * Holds the views of one row for a message from the other user, each found by id once. Unlike the
 * current user's row, it has no read indicator.
 */
package mvp.peekaboo.dev.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import mvp.peekaboo.dev.R

class MessageFromUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val content = itemView.findViewById<TextView>(R.id.item_to_text_view)
    val date = itemView.findViewById<TextView>(R.id.item_date_time_text_view)
    val picture = itemView.findViewById<CircleImageView>(R.id.item_from_user_picture)
}
