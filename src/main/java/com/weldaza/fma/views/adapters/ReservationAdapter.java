/*
 * Shows the form's cells in a ListView-style adapter, filling a recycled or newly inflated row
 * with one cell's title, value and arrow.
 */
package com.weldaza.fma.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.mightypilates.R;

import java.util.List;

/**
 * Rows of the recurring reservation form: each row's title, its chosen value, and an arrow where a tap
 * opens a picker.
 */
public class ReservationAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<ReservationCellInfo> items;

    public ReservationAdapter(FragmentActivity activity, List<ReservationCellInfo> items) {
        this.inflater = LayoutInflater.from(activity);
        // The list is kept as given, not copied, so the count and rows follow whatever the owner's
        // list holds when asked.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ReservationCellInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and every field below is set each time so nothing from
        // its previous cell remains.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.reservation_row, parent, false);
        ReservationCellInfo item = getItem(position);

        ((TextView) row.findViewById(R.id.reservation_row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.reservation_row_text)).setText(item.getText());
        // INVISIBLE rather than GONE keeps the arrow's space, so rows with and without an arrow
        // line up.
        row.findViewById(R.id.reservation_row_arrow).setVisibility(item.isShowArrow() ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
