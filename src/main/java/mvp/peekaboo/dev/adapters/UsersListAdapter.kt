package mvp.peekaboo.dev.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.controller.GlideRequests
import mvp.peekaboo.dev.model.UserProfile

/**
 * One row a user, with username and avatar. Reads usersList without copying it; callers notify the
 * adapter after changing the list.
 */
class UsersListAdapter(val usersList: MutableList<UserProfile>,
                       val glide: GlideRequests) : RecyclerView.Adapter<RecentCallViewHolder>() {

    override fun getItemCount(): Int {
        return usersList.size
    }

    fun getUser(position: Int): UserProfile {
        return usersList[position]
    }

    override fun onBindViewHolder(holder: RecentCallViewHolder, position: Int) {
        holder.username.text = usersList[position].username
        // An empty avatar URL shows the bundled default picture.
        if (usersList[position].avatarUrl.isEmpty()) {
            glide.load(R.drawable.icon_backgrounded).into(holder.profilePicture)
        } else {
            glide.load(usersList[position].avatarUrl).error(R.drawable.icon_backgrounded).into(holder.profilePicture)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentCallViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_messaging_recent_call_item, parent, false)
        return RecentCallViewHolder(view)
    }
}
