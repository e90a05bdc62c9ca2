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
 * A list whose items fall into sections: a header row starts each run of items with the same (non-empty)
 * section title. Sections named with {@link #setSectionTitles} are shown even without items, with the
 * adapter's empty message under their header. Header and empty-message rows have the view type
 * {@link #SECTION_TYPE}; item rows take the layout and holder the subclass gives for their view type.
 */
public abstract class SectionedAdapter<T> extends BaseListAdapter<T> {

    /** The view type of the adapter's own rows (section headers and empty messages). */
    public static final int SECTION_TYPE = -55;

    /** Names the section an item belongs to; an empty title puts the item under no header. */
    public interface SectionTitleProvider<T> {
        String getSectionTitle(T item);
    }

    /** A holder for an item row. */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** A header or empty-message row. */
    private static final class SectionRow {
        final CharSequence text;

        SectionRow(CharSequence text) {
            this.text = text;
        }
    }

    private final Context context;
    private final int headerLayout;
    private final int headerTextId;
    private final List<T> items;
    private final SectionTitleProvider<T> titleProvider;
    private final List<Object> rows = new ArrayList<>();
    private String[] sectionTitles = new String[0];

    /** @param context the list's activity */
    public SectionedAdapter(Context context, @LayoutRes int headerLayout, @IdRes int headerTextId, List<T> items,
                            SectionTitleProvider<T> titleProvider) {
        super((FragmentActivity) context);
        this.context = context;
        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        this.items = items == null ? new ArrayList<>() : items;
        this.titleProvider = titleProvider;
        buildSections();
    }

    protected abstract int getItemLayout(int viewType);

    /** The text under a named section that has no items, or null to show nothing. */
    protected abstract CharSequence getEmptyMessage();

    protected abstract RecyclerView.ViewHolder createViewHolder(int viewType, View itemView);

    protected abstract void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType);

    public Context getContext() {
        return context;
    }

    /** Sections that are shown even when no item falls into them. */
    public void setSectionTitles(String[] titles) {
        sectionTitles = titles == null ? new String[0] : titles;
        buildSections();
    }

    private void buildSections() {
        rows.clear();
        List<String> shown = new ArrayList<>();
        String current = null;
        for (T item : items) {
            String title = titleProvider == null ? null : titleProvider.getSectionTitle(item);
            if (title != null && !title.isEmpty() && !title.equals(current)) {
                rows.add(new SectionRow(title));
                shown.add(title);
            }
            current = title;
            rows.add(item);
        }
        for (String title : sectionTitles) {
            if (title != null && !shown.contains(title)) {
                rows.add(new SectionRow(title));
                CharSequence empty = getEmptyMessage();
                if (empty != null) {
                    rows.add(new SectionRow(empty));
                }
            }
        }
        notifyDataSetChanged();
    }

    /** The item shown in the row, or null for a header or empty-message row. */
    @Override
    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        Object row = rows.get(position);
        return row instanceof SectionRow ? null : (T) row;
    }

    @Override
    protected String getSectionTitle(T item) {
        return titleProvider == null ? null : titleProvider.getSectionTitle(item);
    }

    @Override
    protected int getContentCount() {
        return rows.size();
    }

    @Override
    protected int getContentViewType(int position) {
        return rows.get(position) instanceof SectionRow ? SECTION_TYPE : 0;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == SECTION_TYPE) {
            return new BaseViewHolder(inflater.inflate(headerLayout, parent, false));
        }
        return createViewHolder(viewType, inflater.inflate(getItemLayout(viewType), parent, false));
    }

    @Override
    protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof SectionRow) {
            TextView text = (TextView) holder.itemView.findViewById(headerTextId);
            if (text != null) {
                text.setText(((SectionRow) row).text);
            }
        } else {
            bindViewHolder(position, holder, holder.getItemViewType());
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return onCreateContentViewHolder(parent, 0);
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, T item) {
        bindViewHolder(rows.indexOf(item), holder, holder.getItemViewType());
    }
}
