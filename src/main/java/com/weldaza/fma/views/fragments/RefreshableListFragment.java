/*
 * Base fragment for a list screen made of a RecyclerView, an optional SwipeRefreshLayout and an
 * optional empty view, with paging and a staleness timestamp. onViewCreated restores the
 * timestamp, calls setupViews (swipe colours, layout manager, divider, scroll listener) and
 * setupEmptyView, then re-attaches any adapter that was set before the view existed. The scroll
 * listener calls onLoadMore near the end of the list when canLoadMore allows it; subclasses
 * override those two and onRefresh. updateVisibility swaps the list and the empty view from the
 * loading flag and the item count, and shouldRefresh compares lastUpdateTime against a five-minute
 * timeout.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldaza.fma.views.adapters.LoadMoreAdapter;
import com.weldaza.fma.views.fragments.adapters.decoration.DividerItemDecoration;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RefreshableListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Five minutes is 300000 ms, which fits easily in an int.
     */
    private static final int REFRESH_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(5);
    /**
     * Bundle key under which lastUpdateTime survives fragment recreation.
     */
    private static final String SAVED_STATE_TIMESTAMP = "ScheduleMainAbstract.SAVED_STATE_TIMESTAMP";

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Epoch milliseconds of the last update. A value of 0 means it was never set, and
     * shouldRefresh then ignores the timeout.
     */
    private long lastUpdateTime;
    /**
     * While true, updateVisibility keeps the list visible even when it has no items.
     */
    private boolean loading;
    /**
     * Blocks the scroll listener from starting another page load until setLoadingMore(false)
     * clears it, as onPause does.
     */
    private boolean loadingMore;

    /**
     * The layout must contain android.R.id.list, because setupRecyclerView and addOnScrollListener
     * use it without a null check. The swipe container is optional.
     */
    public void setupViews(View v) {
        swipeRefresh = v.findViewById(R.id.swipe_container);

        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.primaryAction,
                    R.color.navigationBarBackground,
                    R.color.neutralAction,
                    R.color.contactAction);
            swipeRefresh.setOnRefreshListener(this);
        }

        recyclerView = v.findViewById(android.R.id.list);
        setupRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skipping while a refresh or page load is running means one scroll burst starts
                // at most one load.
                if (isRefreshing() || isLoadingMore()) {
                    return;
                }
                int totalItemCount;
                int pastVisibleItems;

                // The cast relies on setupRecyclerView having installed a LinearLayoutManager, so
                // an override of it must keep one.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findLastVisibleItemPosition();

                // Example: with 20 items and last visible position 17, 17+3=20 >= 20 triggers a
                // load; at position 16, 19 < 20 does not.
                if (canLoadMore()) {
                    // Start loading when within three items of the end
                    if ((pastVisibleItems + 3) >= totalItemCount) {
                        // End has been reached
                        loadingMore = true;
                        onLoadMore();
                        setLoadingMore(true);
                    }
                }
            }
        });

        // Sets the first visibility before any adapter is attached.
        updateVisibility();
    }

    /**
     * Paging is off unless a subclass overrides this method.
     */
    protected boolean canLoadMore() {
        return false;
    }

    protected void onLoadMore() {
    }

    @Override
    public void onRefresh() {}

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        RecyclerView recyclerView = getRecyclerView();
        // Only adapters that are LoadMoreAdapter receive the state; any other adapter type is left
        // alone.
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof LoadMoreAdapter) {
            ((LoadMoreAdapter) recyclerView.getAdapter()).setLoadingMore(loadingMore);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refreshing);
        }
    }

    public boolean isRefreshing() {
        // Returns false when the layout has no swipe container.
        return swipeRefresh != null && swipeRefresh.isRefreshing();
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Example: last updated at 10:00 and now 10:06 gives 360000 > 300000, so a refresh is due.
     * This reads the stored adapter field, not the RecyclerView's adapter.
     */
    public boolean shouldRefresh() {
        long currentTime = Calendar.getInstance().getTime().getTime();
        int adapterCount = 0;
        if (adapter != null) {
            adapterCount = adapter.getItemCount();
        }

        // Refresh if the timeout has elapsed or there are no items.
        return (lastUpdateTime > 0 && currentTime - lastUpdateTime > REFRESH_TIMEOUT_MS)
                || adapterCount == 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears both indicators and any progress dialog so nothing keeps spinning. It also resets
        // loadingMore so scrolling can trigger again.
        setRefreshing(false);
        setLoadingMore(false);
        getDialogHelper().hideProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(SAVED_STATE_TIMESTAMP, lastUpdateTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restoring the timestamp keeps staleness across recreation.
        if (savedInstanceState != null) {
            lastUpdateTime = savedInstanceState.getLong(SAVED_STATE_TIMESTAMP);
        }

        setupViews(view);

        setupEmptyView(view);

        // Handles an adapter set before the view existed: it is attached now and visibility is
        // recomputed.
        if (adapter != null) {
            setAdapter(adapter);
        }
    }

    public void invalidateTimestamp() {
        updateTimestamp();
        // Example: now minus 300000 minus 1 means now - lastUpdateTime = 300001, which passes
        // shouldRefresh's strict > check straight away.
        lastUpdateTime = (lastUpdateTime - REFRESH_TIMEOUT_MS) - 1;
    }

    public void updateTimestamp() {
        lastUpdateTime = Calendar.getInstance().getTime().getTime();
    }

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * The empty view is optional. If it is a TextView it gets a 150dp icon above its text, and it
     * starts GONE until updateVisibility decides.
     */
    protected void setupEmptyView(View v) {
        emptyView = v.findViewById(android.R.id.empty);
        if (emptyView != null) {
            if (emptyView instanceof TextView) {
                IconDrawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                        .colorRes(R.color.menuPrimaryText).sizeDp(150);
                ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
            }
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Overridable, but the scroll listener casts to LinearLayoutManager.
     */
    public void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateVisibility();
    }

    protected void updateVisibility() {
        int itemCount = 0;
        // The item count comes from the RecyclerView's layout manager and stays 0 until an adapter
        // is attached there.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            itemCount = recyclerView.getLayoutManager().getItemCount();
        }
        // The list stays shown when loading, when there are items, or when no empty view exists to
        // swap in.
        boolean visible  = loading || emptyView == null || itemCount > 0;

        if (swipeRefresh != null) {
            // When a swipe container exists it is hidden instead of the list itself.
            swipeRefresh.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (recyclerView != null) {
            recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public void setAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        // The adapter is kept even before the view exists, so that onViewCreated can attach it
        // later.
        this.adapter = adapter;
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        updateVisibility();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }
}
