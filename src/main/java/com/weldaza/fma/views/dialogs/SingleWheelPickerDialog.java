/*
 * Shows a list of strings on a NumberPicker wheel and, when OK is pressed, reports the chosen
 * string and its index to a listener. newInstance stores the title resource, the items as an array
 * and the starting index in the arguments. onCreateDialog reads them back and sets the wheel's
 * range to match the array. setSelectedItem moves the wheel afterwards and needs the wheel and
 * array that onCreateDialog creates.
 */
package com.weldaza.fma.views.dialogs;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.mightypilates.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.gestures.GestureObserver;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class SingleWheelPickerDialog extends DialogFragment {

    private OnValueSelectedListener listener;

    private String[] items;
    private NumberPicker picker;

    /**
     * The start index is 0 when selected is null or absent, because indexOf returns -1, which
     * Math.max clamps to 0. With items A, B, C, selecting "C" gives 2 and "D" gives 0.
     */
    public static SingleWheelPickerDialog newInstance(int title, List<String> items, String selected, OnValueSelectedListener listener) {
        SingleWheelPickerDialog frag = new SingleWheelPickerDialog();
        Bundle bundle = new Bundle();
        frag.listener = listener;

        bundle.putInt("title", title);

        String[] itemArray = items.toArray(new String[items.size()]);
        bundle.putInt("selectedItemPosition", 0);
        if (selected != null) {
            bundle.putInt("selectedItemPosition", Math.max(0, items.indexOf(selected)));
        }

        bundle.putSerializable("items", itemArray);

        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Linear search by equals; a null or unmatched value moves the wheel to index 0.
     */
    public void setSelectedItem(String selectedItem) {
        int selected = 0;
        if (selectedItem != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(selectedItem)) {
                    selected = i;
                    break;
                }
            }
        }
        picker.setValue(selected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args != null) {
            items = (String[])args.getSerializable("items");
        }

        final AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());

        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View boundsFrame = inflater.inflate(R.layout.single_week_picker, (ViewGroup) getView(),
                false);

        picker = (NumberPicker) boundsFrame.findViewById(R.id.wheel);
        picker.setMinValue(0);
        // Values run from 0 to length-1, one per displayed string, so the wheel value is directly
        // an index into items.
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);
        int currentPosition = args.getInt("selectedItemPosition");
        picker.setValue(currentPosition);

        builder.setTitle(args.getInt("title"));
        // The OK button is registered as the neutral button, so the handler checks for
        // BUTTON_NEUTRAL and skips the call when no listener is set.
        builder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEUTRAL && listener != null) {
                int selected = picker.getValue();
                listener.onValueSelected(picker, items[selected], selected);
            }
        });

        builder.setView(boundsFrame);
        return builder.create();
    }

    public interface OnValueSelectedListener {
        public void onValueSelected(NumberPicker picker, String item, int value);
    }

    @Override
    public void onStart() {
        super.onStart();
        GestureObserver.getInstance().onActivityOrFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GestureObserver.getInstance().onActivityOrFragmentStopped(this);
    }
}
