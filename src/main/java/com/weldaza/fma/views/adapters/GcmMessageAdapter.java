/*
 * Fills each list row with one message's date, a relative age label, location and text. getView
 * inflates gcm_message_row only when no recycled view is given, and stores a MessageRowHolder as
 * the view's tag. bindView then reads that tag back, so any view it binds must have been created
 * by getView. The long date format and the 10dp row padding are worked out once in the constructor
 * and reused for every row.
 */
package com.weldaza.fma.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weldaza.fma.model.GCMMessage;
import com.weldaza.mightypilates.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class GcmMessageAdapter extends ArrayAdapter<GCMMessage> {

    private Context context;
    private int paddingPx;
    private DateFormat dateFormat;

    public GcmMessageAdapter(Context context, List<GCMMessage> messages) {
        super(context, R.layout.gcm_message_row, messages);
        this.context = context;

        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        // Turns 10 dp into pixels for the screen's density; at density 2.0 this gives 20 px, and
        // the int cast drops any fraction.
        paddingPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));
    }

    private void initViews(View view) {
        MessageRowHolder holder = new MessageRowHolder();
        holder.dateView = (TextView) view.findViewById(R.id.notification_date);
        holder.sinceView = (TextView) view.findViewById(R.id.notification_since);
        holder.locationView = (TextView) view.findViewById(R.id.notification_location);
        holder.messageView = (TextView) view.findViewById(R.id.notification_message);
        // Keeping the looked-up views in the tag lets bindView reach them on every bind without
        // calling findViewById again.
        view.setTag(holder);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gcm_message_row, parent, false);
            initViews(view);
        }

        bindView(position, view, parent);

        return view;
    }

    protected void bindView(int position, View view, ViewGroup parent) {
        GCMMessage gcmMessage = getItem(position);
        Resources res = context.getResources();
        MessageRowHolder holder = (MessageRowHolder) view.getTag();
        // Age of the message in milliseconds, measured from the current clock. A creation date in
        // the future gives a negative value, which lands in the under-a-day branch below.
        long elapsed = Calendar.getInstance().getTimeInMillis() - gcmMessage.getDateCreated().getTime();
        // Examples: 8 days old hides the label; 3 days old shows it in the class_row_text colours;
        // 2 hours old shows it in notificationLabelTimeAgo.
        if (elapsed >= DateUtils.WEEK_IN_MILLIS) {
            holder.sinceView.setVisibility(View.GONE);
        } else {
            holder.sinceView.setVisibility(View.VISIBLE);
            if (elapsed < DateUtils.DAY_IN_MILLIS) {
                holder.sinceView.setTextColor(ContextCompat.getColor(getContext(), R.color.notificationLabelTimeAgo));
            } else {
                holder.sinceView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.class_row_text));
            }
            // Reads the clock a second time and uses a one-minute resolution with every unit
            // abbreviated.
            holder.sinceView.setText(DateUtils.getRelativeTimeSpanString(gcmMessage.getDateCreated().getTime(), Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
        }
        holder.dateView.setText(dateFormat.format(gcmMessage.getDateCreated()));
        holder.locationView.setText(gcmMessage.getLocation());
        holder.messageView.setText(gcmMessage.getText());
        // Provide a padding between views
        view.setPadding(0, position == 0 ? 0 : paddingPx, 0, 0);
    }

    /**
     * View holder for notification message rows.
     */
    private class MessageRowHolder {
        TextView dateView;
        TextView sinceView;
        TextView locationView;
        TextView messageView;
    }
}
