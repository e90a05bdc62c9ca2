package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldaza.fma.model.ClassData;
import com.weldaza.mightypilates.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the classes of a recurring booking: each one's date, time and name, and the reason where it
 * could not be booked. The positive button adds the booked classes to the calendar.
 */
public class BookingSummaryDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "BookingSummaryDialogFragment.ARG_TITLE";
    private static final String ARG_CLASSES = "BookingSummaryDialogFragment.ARG_CLASSES";

    /**
     * The listeners are not kept in the arguments, so a re-created fragment has none until
     * setListeners is called.
     */
    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static BookingSummaryDialogFragment newInstance(@StringRes int title, ArrayList<ClassData> classes,
                                                           DialogInterface.OnClickListener clickListener,
                                                           DialogInterface.OnDismissListener dismissListener) {
        BookingSummaryDialogFragment fragment = new BookingSummaryDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        // The classes go in the arguments so they are still there when the system re-creates the
        // fragment.
        args.putParcelableArrayList(ARG_CLASSES, classes);
        fragment.setArguments(args);
        fragment.clickListener = clickListener;
        fragment.dismissListener = dismissListener;
        return fragment;
    }

    /** Gives the dialog its listeners again once the system re-created it, as after a rotation. */
    public void setListeners(DialogInterface.OnClickListener clickListener, DialogInterface.OnDismissListener dismissListener) {
        this.clickListener = clickListener;
        this.dismissListener = dismissListener;
    }

    /** The classes the summary lists. */
    public ArrayList<ClassData> getClasses() {
        return getArguments().getParcelableArrayList(ARG_CLASSES);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons report to the same listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Without a listener the buttons only close the
        // dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(summarize(getArguments().<ClassData>getParcelableArrayList(ARG_CLASSES)))
                .setPositiveButton(R.string.booking_summary_add_to_calendar, clickListener)
                .setNegativeButton(R.string.booking_summary_done, clickListener)
                .create();
    }

    /** One line per class: "Mon Jan 6, 9:00 AM  Pilates", followed by its messages when it was not booked. */
    static String summarize(List<ClassData> classes) {
        // A new format on each call picks up the current default locale. SimpleDateFormat
        // instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d, h:mm a", Locale.getDefault());
        StringBuilder text = new StringBuilder();
        if (classes != null) {
            for (ClassData data : classes) {
                // A newline goes only between entries. A null or empty list gives an empty string.
                if (text.length() > 0) {
                    text.append('\n');
                }
                // A missing start time or class name leaves that part out, so a line may hold only
                // the name or only the time.
                if (data.getStartDateTime() != null) {
                    text.append(format.format(data.getStartDateTime())).append("  ");
                }
                if (data.getClassDescription() != null && data.getClassDescription().getName() != null) {
                    text.append(data.getClassDescription().getName());
                }
                if (data.getMergedMessages() != null && data.getMergedMessages().size() > 0) {
                    // Messages go on their own indented line, joined with "; ", for example "
                    // Class is full; Payment required".
                    text.append("\n    ").append(TextUtils.join("; ", data.getMergedMessages()));
                }
            }
        }
        return text.toString();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Not when the dialog only goes away with its screen (rotation)
        if (dismissListener != null && !isStateSaved()) {
            dismissListener.onDismiss(dialog);
        }
    }
}
