/*
 * Shows two wheels in an alert dialog, one over the amounts and one over the period types read
 * from resources, and on OK passes the chosen strings to the listener. Choices travel as the shown
 * strings, not positions: each wheel starts on the position of the given string, and both OK and
 * onSaveInstanceState turn positions back into strings from the same arrays. When the dialog is
 * rebuilt, saved state takes precedence over the arguments.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldaza.mightypilates.R;

import java.util.Arrays;

/**
 * Lets the member choose how often a recurring booking repeats: every N weeks or months.
 * The amounts come from {@code R.array.every_amount}, the periods from {@code R.array.every_types}.
 */
public class RecurringDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "RecurringDialogFragment.ARG_TITLE";
    private static final String ARG_AMOUNT = "RecurringDialogFragment.ARG_AMOUNT";
    private static final String ARG_TYPE = "RecurringDialogFragment.ARG_TYPE";

    private RecurringListener listener;
    private NumberPicker amountPicker;
    private NumberPicker typePicker;

    public interface RecurringListener {
        void onRecurrenceSelected(String type, String amount);
    }

    public static RecurringDialogFragment newInstance(@StringRes int title, String amount, String type,
                                                      RecurringListener listener) {
        RecurringDialogFragment fragment = new RecurringDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putString(ARG_AMOUNT, amount);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(RecurringListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The title always comes from the arguments, since saved state carries only the amount and
        // the type.
        Bundle state = savedInstanceState != null ? savedInstanceState : args;

        final String[] amounts = getResources().getStringArray(R.array.every_amount);
        final String[] types = getResources().getStringArray(R.array.every_types);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_recurring, null);
        amountPicker = (NumberPicker) view.findViewById(R.id.recurring_amount);
        typePicker = (NumberPicker) view.findViewById(R.id.recurring_type);
        setUp(amountPicker, amounts, state.getString(ARG_AMOUNT));
        setUp(typePicker, types, state.getString(ARG_TYPE));

        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Wheel values are indexes into the arrays, because setUp limits each wheel to
                    // 0 through length minus one.
                    String amount = amounts[amountPicker.getValue()];
                    String type = types[typePicker.getValue()];
                    // The next opening starts from this choice
                    args.putString(ARG_AMOUNT, amount);
                    args.putString(ARG_TYPE, type);
                    if (listener != null) {
                        // The listener gets the type first and then the amount, the reverse of
                        // newInstance's order.
                        listener.onRecurrenceSelected(type, amount);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static void setUp(NumberPicker picker, String[] values, String selected) {
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        // The wheel shows these strings in place of the numbers 0 to n-1.
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
        // indexOf gives -1 for null or for a string not in the array, and Math.max turns that into
        // 0, so an unknown choice starts on the first entry; for example "5" against {"1", "2",
        // "3"} shows "1".
        picker.setValue(Math.max(0, Arrays.asList(values).indexOf(selected)));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both pickers are set together in onCreateDialog, so checking one covers both; before the
        // dialog is built nothing is saved and a rebuild falls back to the arguments.
        if (amountPicker != null) {
            outState.putString(ARG_AMOUNT, getResources().getStringArray(R.array.every_amount)[amountPicker.getValue()]);
            outState.putString(ARG_TYPE, getResources().getStringArray(R.array.every_types)[typePicker.getValue()]);
        }
    }
}
