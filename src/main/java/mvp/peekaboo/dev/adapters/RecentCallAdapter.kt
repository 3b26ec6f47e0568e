package mvp.peekaboo.dev.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.squareup.picasso.Picasso
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.model.UserProfile

/**
 * Reads usersList without copying it. There is no diff helper, so callers must notify the adapter
 * themselves after changing the list.
 */
class RecentCallAdapter(val usersList: List<UserProfile>,
                           val glide: RequestManager,
                           val context: Context) : RecyclerView.Adapter<RecentCallViewHolder>() {

    override fun getItemCount(): Int {
        return usersList.size
    }

    //    return the user at the given position
    fun getUser(position: Int): UserProfile {
        return usersList[position]
    }


    override fun onBindViewHolder(holder: RecentCallViewHolder, position: Int) {
        holder.username.text = usersList[position].username

        val userPicture = usersList[position].avatarUrl
        // A non-empty avatar URL loads through Glide. A null or empty one shows the bundled
        // default through Picasso. Each branch first drops the row's pending load from the other
        // library.
        if (!userPicture.isNullOrEmpty()) {
            //              Display the user's avatar
            Picasso.get().cancelRequest(holder.profilePicture)
            glide
                    .load(usersList[position].avatarUrl)
                    .apply(RequestOptions.centerInsideTransform())
                    .into(holder.profilePicture)
        } else {
            //              No avatar: show the default picture
            glide.clear(holder.profilePicture)
            Picasso.get()
                    .load(R.drawable.icon_backgrounded)
                    .centerCrop()
                    .fit()
                    .into(holder.profilePicture)
        }

    }

    /**
     * There is a single row type, so viewType is never read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentCallViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_messaging_recent_call_item, parent, false)
        return RecentCallViewHolder(view)
    }

}
