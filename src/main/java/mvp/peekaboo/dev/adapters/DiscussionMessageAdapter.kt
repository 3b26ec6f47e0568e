/*
 * Shows a chat conversation in a RecyclerView, choosing one of two row layouts for each message.
 * getItemViewType maps fromMe to a view type, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder casts the holder back and fills in the text, time and avatar. Each
 * of the two avatar URLs is fixed for the adapter and is used for every row on its side.
 */
package mvp.peekaboo.dev.adapters

import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.model.DiscussionMessage
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DiscussionMessageAdapter(val messageList: List<DiscussionMessage>,
                               var fromMePictureUrl: String,
                               var fromuserPictureUrl: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type codes are returned by getItemViewType and tested when rows are created and
     * bound, so the two values must stay distinct.
     */
    private var from_me: Int = 0
    private var from_user: Int = 1
    private val MEMBERS_PATH = "demo_members"
    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference

    private fun configureFromMeViewHolder(holderFromMe: MessageFromMeViewHolder, position: Int) {
        //texts
        holderFromMe.content.text = messageList[position].fireMessage.content
        holderFromMe.datetime.text = getReadableDate(messageList[position].fireMessage.createdAt)
        // The read tick is visible only when the message is marked as read.
        holderFromMe.checked.visibility = if (!messageList[position].fireMessage.isRead) View.GONE else View.VISIBLE
        //picture
        if (fromMePictureUrl.isEmpty()) {
            // With no avatar URL of its own, the row loads the default icon without centerCrop.
            // The same icon also appears while a URL is loading and when it fails to load.
            Picasso.get().load(R.drawable.icon_backgrounded).error(R.drawable.icon_backgrounded).placeholder(R.drawable.icon_backgrounded).fit().into(holderFromMe.picture)
        } else {
            Picasso.get().load(fromMePictureUrl).error(R.drawable.icon_backgrounded).placeholder(R.drawable.icon_backgrounded).centerCrop().fit().into(holderFromMe.picture)
        }
    }


    private fun configureFromUserViewHolder(holderFromUser: MessageFromUserViewHolder, position: Int) {
        //texts
        holderFromUser.content.text = messageList[position].fireMessage.content
        holderFromUser.date.text = getReadableDate(messageList[position].fireMessage.createdAt)
        //picture
        if (fromuserPictureUrl.isNotEmpty() && fromuserPictureUrl != "") {
            // The other user's avatar falls back to the same default icon when its URL is empty.
            Picasso.get().load(fromuserPictureUrl).error(R.drawable.icon_backgrounded).placeholder(R.drawable.icon_backgrounded).centerCrop().fit().into(holderFromUser.picture)
        } else {
            Picasso.get().load(R.drawable.icon_backgrounded).error(R.drawable.icon_backgrounded).placeholder(R.drawable.icon_backgrounded).fit().into(holderFromUser.picture)
        }
    }

    /**
     * Turns a millisecond timestamp string into display text. For today it gives a clock time, and
     * otherwise it gives a relative phrase counted from now in units of at least one minute. If
     * the string fails to parse, for example because it is not a number, the input comes back
     * unchanged.
     */
    private fun getReadableDate(timestamps: String): String {
        try {
            val cal = Calendar.getInstance(Locale.ENGLISH)
            val value = timestamps.toLong()
            cal.timeInMillis = value
            return if (DateUtils.isToday(value)) {
                // The pattern hh uses the 12-hour clock, so 15:45 shows as "03:45 PM".
                DateFormat.format("hh:mm a", cal).toString()
            } else {
                DateUtils.getRelativeTimeSpanString(value, Date().time, DateUtils.MINUTE_IN_MILLIS).toString()
            }
        } catch (ex: Exception) {
            return timestamps
        }
    }

    override fun getItemCount(): Int {
        return messageList.size;
    }

    override fun getItemViewType(position: Int): Int {
        return if (messageList[position].fromMe) from_me else from_user
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // The cast holds because onCreateViewHolder built this holder for the same view type.
            this.from_me -> configureFromMeViewHolder(holder as MessageFromMeViewHolder, position)
            else -> configureFromUserViewHolder(holder as MessageFromUserViewHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val from_me_layout = R.layout.item_message_from_me
        val from_user_layout = R.layout.item_message_from_user
        val viewHolder: RecyclerView.ViewHolder

        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than from_me gets the other-user layout, which matches the else
        // branch in onBindViewHolder.
        if (viewType == from_me) {
            val view: View = inflater.inflate(from_me_layout, parent, false)
            viewHolder = MessageFromMeViewHolder(view)
        } else {
            val view: View = inflater.inflate(from_user_layout, parent, false)
            viewHolder = MessageFromUserViewHolder(view)
        }

        return viewHolder
    }


}
