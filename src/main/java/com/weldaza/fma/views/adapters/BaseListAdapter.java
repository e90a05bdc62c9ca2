package com.weldaza.fma.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.mightypilates.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of items under section headers. Items are shown in the order given, a header starting each run
 * of items with the same section title; grouped by program, the items are ordered by their program first.
 */
public abstract class BaseListAdapter<T> extends LoadMoreAdapter {

    /** Told which item a row shows when it is tapped. */
    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_ITEM = 1;

    private final FragmentActivity activity;
    private final List<T> items = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private boolean groupedByProgram;

    protected BaseListAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    /** The header above the item, or null for none. */
    protected abstract String getSectionTitle(T item);

    /** The item's program, the header when grouped by program. */
    protected String getProgramTitle(T item) {
        return null;
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);

    protected abstract void onBindItem(RecyclerView.ViewHolder holder, T item);

    protected void onItemClicked(T item) {
    }

    public void setItems(List<? extends T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        buildRows();
    }

    /** The items shown (after any filter a subclass applies). */
    protected List<T> getVisibleItems() {
        return items;
    }

    public List<T> getItems() {
        return items;
    }

    /** Sections to show even without items; this list takes its sections from its items, so it has none. */
    public void setSectionTitles(String[] titles) {
    }

    /** Orders the items by program under one header each. */
    public void groupByProgram() {
        groupedByProgram = true;
        buildRows();
    }

    protected void buildRows() {
        List<T> visible = new ArrayList<>(getVisibleItems());
        if (groupedByProgram) {
            Collections.sort(visible, (left, right) -> {
                String l = getProgramTitle(left) == null ? "" : getProgramTitle(left);
                String r = getProgramTitle(right) == null ? "" : getProgramTitle(right);
                return l.compareTo(r);
            });
        }
        rows.clear();
        String current = null;
        for (T item : visible) {
            String title = groupedByProgram ? getProgramTitle(item) : getSectionTitle(item);
            if (title != null && !title.equals(current)) {
                rows.add(title);
                current = title;
            }
            rows.add(item);
        }
        notifyDataSetChanged();
    }

    /** The item of a row, or null for a header. */
    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        Object row = rows.get(position);
        return row instanceof String ? null : (T) row;
    }

    /** The row of the item, or -1. */
    protected int getPosition(T item) {
        return rows.indexOf(item);
    }

    @Override
    protected int getContentCount() {
        return rows.size();
    }

    @Override
    protected int getContentViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_section_header, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }
        final RecyclerView.ViewHolder holder = onCreateItemViewHolder(parent);
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && getItem(position) != null) {
                onItemClicked(getItem(position));
            }
        });
        return holder;
    }

    @Override
    protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof String) {
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText((String) row);
        } else {
            onBindItem(holder, getItem(position));
        }
    }
}
