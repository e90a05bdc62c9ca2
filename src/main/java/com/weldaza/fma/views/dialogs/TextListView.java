/*
 * A base-class dialog fragment showing strings as tappable text rows, reporting the row index and
 * string to a listener. Items are given through setItems before showing and are kept in the saved
 * instance state. onCreateView builds a vertical container with dividers and hands it to the base
 * class as the custom view, and onViewCreated fills it with one row per item.
 */
package com.weldaza.fma.views.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.weldaza.fma.views.widgets.custom.MBLinearLayoutCompat;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.views.ViewUtils;
import com.mindbodyonline.android.views.dialogs.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public final class TextListView extends BaseDialogFragment<TextListView> {
    private static final String ITEMS_STATE_KEY = KEY_PREFIX + ".SIS_ITEMS";

    private List<String> items;
    private MBLinearLayoutCompat container;

    private OnItemClickListener listener;

    /**
     * Builds one centered single-line row with 16dp horizontal and 8dp vertical padding and a
     * selector background. The font size is a pixel dimension applied with COMPLEX_UNIT_PX, so it
     * is not scaled a second time.
     */
    private View createItemView(String item) {
        int defaultPadding = ViewUtils.dpToPx(getContext(), 16);
        int verticalPadding = ViewUtils.dpToPx(getContext(), 8);

        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        TextView itemView = new TextView(getContext());
        itemView.setText(item);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.header_font_size));
        itemView.setGravity(Gravity.CENTER);
        itemView.setLines(1);
        itemView.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryAction));
        itemView.setPadding(defaultPadding, verticalPadding, defaultPadding, verticalPadding);
        itemView.setLayoutParams(params);
        Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.white_light_gray_selector);
        // setBackground needs API 16; older versions use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            itemView.setBackground(background);
        } else {
            itemView.setBackgroundDrawable(background);
        }
        return itemView;
    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {
        // items must be set, by setItems or from this restore, before onViewCreated iterates over
        // them.
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            items = savedInstanceState.getStringArrayList(ITEMS_STATE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putStringArrayList needs an ArrayList, so other list types are copied into one.
        outState.putStringArrayList(ITEMS_STATE_KEY, items == null ? null : new ArrayList<>(items));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Dividers are drawn at the top, between rows and at the bottom; the container has an 8dp
        // top margin.
        this.container = new MBLinearLayoutCompat(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ViewUtils.dpToPx(getContext(), 8), 0, 0);
        this.container.setOrientation(LinearLayoutCompat.VERTICAL);
        this.container.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        this.container.setShowDividers(LinearLayoutCompat.SHOW_DIVIDER_MIDDLE | LinearLayoutCompat.SHOW_DIVIDER_BEGINNING | LinearLayoutCompat.SHOW_DIVIDER_END);
        this.container.setLayoutParams(params);
        // The container is given to the base class before its onCreateView builds the dialog view.
        super.setCustomView(this.container);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are the container's only children and are added in list order, so the child
                // index is the index in items.
                int index = container.indexOfChild(v);
                if (listener != null) {
                    listener.onItemClick(TextListView.this, index, items.get(index));
                }
            }
        };
        for (String item : items) {
            View v = createItemView(item);
            v.setOnClickListener(clickListener);
            container.addView(v);
        }
    }

    /**
     * The listener is not saved with the state and must be set again on a re-created instance.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public TextListView setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(TextListView dialogFragment, int position, String item);
    }
}
