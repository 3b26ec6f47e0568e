/*
 * Binds a list of messaging rooms to recycler rows, filling in each row's name, last message, read
 * and notification icons, avatar and last-message time. notifyChanges swaps in a new room list and
 * tells the RecyclerView what moved or changed, so rows animate instead of all redrawing. On bind,
 * the avatar and the time each take one of two paths. Avatars load through Glide for the default
 * drawable and through Picasso for a URL, and each path first cancels the other library's load on
 * that view, because a recycled view may still have one running.
 */
package mvp.peekaboo.dev.adapters

import android.content.Context
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.squareup.picasso.Picasso
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.MessagingRoomsDiffCallback
import mvp.peekaboo.dev.model.MessagingRoom
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * roomList is changed in place by notifyChanges, so whoever passed it in sees the new contents.
 * currentUserID is matched against a last message's recipient to decide whether to show the
 * notification icon.
 */
class MessagingRoomAdapter(val roomList: MutableList<MessagingRoom>,
                           val glide: RequestManager,
                           val context: Context,
                           val currentUserID : String) : RecyclerView.Adapter<MessagingRoomViewHolder>() {

    override fun getItemCount(): Int {
        return roomList.size
    }

    //    return the room at the given position
    fun getRoom(position: Int): MessagingRoom {
        return roomList[position]
    }

    fun notifyChanges(newRoomList : List<MessagingRoom>) {
        // calculateDiff runs right away, so the old and new lists are compared while roomList
        // still holds the old rooms; clearing first would diff against an empty list.
        val result : DiffUtil.DiffResult = DiffUtil.calculateDiff(MessagingRoomsDiffCallback(roomList, newRoomList))
        roomList.clear()
        roomList.addAll(newRoomList)
        // The change notices are sent only after roomList holds the new rooms, so any rebinding
        // they cause reads the new data.
        result.dispatchUpdatesTo(this)
    }


    override fun onBindViewHolder(holder: MessagingRoomViewHolder, position: Int) {
        holder.roomLastMessage.text = roomList[position].lastMessage.content
        holder.roomName.text = roomList[position].username

        //      Display "seen" icon if it's the case and hide it if not
        holder.read.visibility = if (roomList[position].lastMessage.isRead) View.VISIBLE else View.INVISIBLE

        //      Display "notification" icon if there is a notification
        if (!roomList[position].lastMessage.isRead && roomList[position].lastMessage.to == currentUserID) {
            holder.notification.visibility = View.VISIBLE
        } else {
            holder.notification.visibility = View.GONE
        }

        val roomPicture = roomList[position].avatarUrl
        // A null or empty URL falls back to the bundled drawable instead of making a network
        // request.
        // Each branch first drops the row's pending load from the other library.
        if (roomPicture.isNullOrEmpty()) {
            Picasso.get().cancelRequest(holder.picture)
            glide
                    .load(R.drawable.icon_backgrounded)
                    .apply(RequestOptions.centerInsideTransform())
                    .into(holder.picture)
        } else {
            //              Display global room picture
            glide.clear(holder.picture)
            Picasso.get()
                    .load(roomList[position].avatarUrl)
                    .error(R.drawable.icon_backgrounded)
                    .placeholder(R.drawable.icon_backgrounded)
                    .centerCrop()
                    .fit()
                    .into(holder.picture)
        }

        try {
            // createdAt is read as epoch milliseconds; text that is not a number throws here and
            // falls through to the catch below.
            val time = java.lang.Long.parseLong(roomList[position].lastMessage.createdAt)
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            calendar.timeInMillis = time
            // A time from today shows as a 12-hour clock time, so 14:05 gives "02:05" plus the
            // AM/PM marker; any other day shows relative text at minute resolution, such as "3
            // days ago".
            if (DateUtils.isToday(time)) {
                holder.roomLastMessageTime.text = DateFormat.format("hh:mm a", calendar).toString()
            } else {
                holder.roomLastMessageTime.text = (DateUtils.getRelativeTimeSpanString(time, Date().getTime(), DateUtils.MINUTE_IN_MILLIS))
                        .toString()
            }


        } catch (e: Exception) {
            // On any failure the raw createdAt text is shown as it is.
            holder.roomLastMessageTime.text = roomList[position].lastMessage.createdAt
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagingRoomViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_messaging_room_item, parent, false)
        return MessagingRoomViewHolder(view)
    }

}
