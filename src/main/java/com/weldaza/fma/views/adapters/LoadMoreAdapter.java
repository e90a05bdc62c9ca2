/*
 * Adds an optional progress row after a subclass's content rows. Subclasses supply the count, view
 * types, holders and binding of their content, and this class puts the progress row at the
 * position equal to the content count while loading is on. Every adapter call checks for that one
 * position first and passes any other position on unchanged, so content positions are the same
 * with or without the progress row.
 */
package com.weldaza.fma.views.adapters;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter that can show a progress row at its end while more items load.
 */
public abstract class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Negative so it cannot clash with content view types such as the 0 and 1 the list adapters
     * use.
     */
    protected static final int TYPE_LOADING_MORE = -1;

    private boolean loadingMore;

    /** The rows without the progress row. */
    protected abstract int getContentCount();

    protected abstract int getContentViewType(int position);

    protected abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        // Returning on no change keeps the notifications matched to the count, since a second
        // insert for one added row would put the view out of step with getItemCount.
        if (this.loadingMore == loadingMore) {
            return;
        }
        this.loadingMore = loadingMore;
        if (loadingMore) {
            // The progress row sits right after the content, so with 5 content rows it is
            // inserted, and later removed, at position 5.
            notifyItemInserted(getContentCount());
        } else {
            notifyItemRemoved(getContentCount());
        }
    }

    @Override
    public int getItemCount() {
        return getContentCount() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return loadingMore && position == getContentCount() ? TYPE_LOADING_MORE : getContentViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING_MORE) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.addView(new ProgressBar(parent.getContext()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return new RecyclerView.ViewHolder(frame) { };
        }
        return onCreateContentViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The progress row's holder has nothing to bind.
        if (getItemViewType(position) != TYPE_LOADING_MORE) {
            onBindContentViewHolder(holder, position);
        }
    }
}
