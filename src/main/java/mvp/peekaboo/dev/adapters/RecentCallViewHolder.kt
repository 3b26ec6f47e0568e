/*
 * Keeps the avatar and username views of one recent-call row, looked up once when the holder is
 * made.
 */
package mvp.peekaboo.dev.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import mvp.peekaboo.dev.R

class RecentCallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val profilePicture: ImageView = itemView.findViewById(R.id.recent_call_item_picture)
    val username: TextView = itemView.findViewById(R.id.recent_call_item_username)

}
