/*
 * Reports clicks on a RecyclerView's rows by adapter position. addTo keeps one helper per view and
 * key, stored as a view tag, so repeated calls return the same helper. That helper gives each row
 * view the same click handler as it is attached. At click time the handler passes the row's
 * position to whichever listener is set then.
 */
package mvp.peekaboo.dev.Utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds item clicks to a RecyclerView; the instance is kept as a tag of the view under the given key.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Clicks that come before a listener is set are dropped. While the row's item is being removed
     * or the data is changing, getAdapterPosition can return RecyclerView.NO_POSITION, and that
     * value is passed on as it is.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * View.setTag(int, Object) needs the key to be a resource id. Using the same key again returns
     * the existing helper instead of adding a second attach listener.
     */
    public static ItemClickSupport addTo(RecyclerView view, int itemID) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(itemID);
        if (support == null) {
            support = new ItemClickSupport(view);
            view.setTag(itemID, support);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }
}
