package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items under header rows: a header (the header layout, its text in the text view) starts
 * each run of items with the same title. Tapping an item hands it to the item click listener.
 */
public abstract class HeaderListAdapter<T> extends BaseListAdapter<T> {

    /** Names the header an item stands under. */
    public interface TitleProvider<T> {
        String getTitle(T item);
    }

    @LayoutRes
    private final int headerLayout;
    @IdRes
    private final int headerTextId;
    private final TitleProvider<T> titleProvider;
    private OnItemClickListener<T> onItemClickListener;

    /** @param context the list's activity */
    public HeaderListAdapter(Context context, @LayoutRes int headerLayout, @IdRes int headerTextId, List<T> items,
                             TitleProvider<T> titleProvider) {
        super((FragmentActivity) context);
        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        this.titleProvider = titleProvider;
        setItems(items);
    }

    /** Makes the holder of an item row, inflated from the layout. */
    protected abstract RecyclerView.ViewHolder createHeaderViewHolder(int resourceId, View rowView);

    /** Shows the item at the position in its holder. */
    protected abstract void bindHeaderViewHolder(int position, RecyclerView.ViewHolder holder, int resourceId);

    /** The layout of the item rows of a section. */
    protected abstract int getItemLayout(int section);

    /** The text of the header row shown when there are no items, or null to show nothing. */
    protected abstract CharSequence getEmptyText();

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void clearItems() {
        setItems(null);
    }

    public void addItems(List<? extends T> items) {
        List<T> all = new ArrayList<>(getItems());
        all.addAll(items);
        setItems(all);
    }

    @Override
    protected void onItemClicked(T item) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(item);
        }
    }

    @Override
    protected String getSectionTitle(T item) {
        return titleProvider == null ? null : titleProvider.getTitle(item);
    }

    private boolean showsEmptyText() {
        return getItems().isEmpty() && getEmptyText() != null;
    }

    @Override
    protected int getContentCount() {
        return showsEmptyText() ? 1 : super.getContentCount();
    }

    @Override
    protected int getContentViewType(int position) {
        return showsEmptyText() ? TYPE_HEADER : super.getContentViewType(position);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(inflater.inflate(headerLayout, parent, false)) { };
        }
        return onCreateItemViewHolder(parent);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        int layout = getItemLayout(0);
        final RecyclerView.ViewHolder holder = createHeaderViewHolder(layout,
                LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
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
        if (showsEmptyText()) {
            ((TextView) holder.itemView.findViewById(headerTextId)).setText(getEmptyText());
        } else if (getItem(position) == null) {
            // a header row is followed by the first item under it
            ((TextView) holder.itemView.findViewById(headerTextId)).setText(getSectionTitle(getItem(position + 1)));
        } else {
            bindHeaderViewHolder(position, holder, getItemLayout(0));
        }
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, T item) {
        bindHeaderViewHolder(getPosition(item), holder, getItemLayout(0));
    }

    /** The holder of an item row. */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
