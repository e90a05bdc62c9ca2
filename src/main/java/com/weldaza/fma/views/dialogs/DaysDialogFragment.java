/*
 * Shows the weekday names with check boxes, starting from the selected array given to newInstance,
 * and on OK passes the names and the ticks to the listener. Two arrays hold the state: confirmed
 * keeps the ticks of the last OK for as long as this fragment instance lives, and checked mirrors
 * the boxes on screen, changed by each tap. The dialog and the listener get copies, so neither
 * shares an array with the fragment.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the member tick the weekdays a recurring booking repeats on; OK hands the ticks to the listener.
 */
public class DaysDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "DaysDialogFragment.ARG_TITLE";
    private static final String ARG_DAYS = "DaysDialogFragment.ARG_DAYS";
    private static final String ARG_SELECTED = "DaysDialogFragment.ARG_SELECTED";

    private DaysListener listener;
    // The ticks last confirmed with OK, and the ticks shown now
    private boolean[] confirmed;
    private boolean[] checked;

    public interface DaysListener {
        void onDaysSelected(String[] days, boolean[] selected);
    }

    public static DaysDialogFragment newInstance(@StringRes int title, String[] days, boolean[] selected,
                                                 DaysListener listener) {
        DaysDialogFragment fragment = new DaysDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_DAYS, days);
        args.putBooleanArray(ARG_SELECTED, selected);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(DaysListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String[] days = args.getStringArray(ARG_DAYS);
        // Read from the arguments only once; later builds on the same instance start from the last
        // confirmed ticks instead.
        if (confirmed == null) {
            confirmed = args.getBooleanArray(ARG_SELECTED).clone();
        }
        // After recreation the boxes come back from saved state, ticked or not, even if OK was
        // never pressed.
        checked = savedInstanceState != null ? savedInstanceState.getBooleanArray(ARG_SELECTED) : confirmed.clone();

        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMultiChoiceItems(days, checked.clone(), (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    confirmed = checked.clone();
                    if (listener != null) {
                        listener.onDaysSelected(days, checked.clone());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(ARG_SELECTED, checked);
    }
}
