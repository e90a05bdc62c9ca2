/*
 * Lists service categories through HeaderListAdapter, setting the layouts, the text view id and
 * the header label it needs. Every category is given the same header, the uppercased "categories"
 * string, and each category row shows that category's name.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ServiceCategory;

import java.util.List;

public class ServiceCategoryAdapter extends HeaderListAdapter<ServiceCategory> {

    public ServiceCategoryAdapter(Context context, List<ServiceCategory> items) {
        super(context, R.layout.pos_header_row, android.R.id.text1, items,
                category -> context.getString(R.string.pos_categories).toUpperCase());
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(int resourceId, View rowView) {
        return new CategoryHeaderHolder(rowView);
    }

    @Override
    protected void bindHeaderViewHolder(int position, RecyclerView.ViewHolder holder,
                                        int resourceId) {
        // The cast holds because createHeaderViewHolder only ever returns a CategoryHeaderHolder.
        CategoryHeaderHolder categoryHolder = (CategoryHeaderHolder)holder;
        ServiceCategory category = getItem(position);
        categoryHolder.nameView.setText(category.getName());
    }

    @Override
    protected int getItemLayout(int section) {
        // The same row layout is used for every section.
        return R.layout.pos_category_row;
    }

    @Override
    protected CharSequence getEmptyText() {
        return null;
    }

    private class CategoryHeaderHolder extends ItemHolder {

        private TextView nameView;

        CategoryHeaderHolder(View convertView) {
            super(convertView);
            nameView = convertView.findViewById(R.id.name);
        }
    }
}
