/*
 * Shows named items in an alert dialog where the user checks several rows, or one row in
 * single-choice mode, and hands the checked items to a listener when OK is pressed. newInstance
 * packs the title, items, preselected items and choice mode into the fragment's argument bundle,
 * and onCreateDialog reads them back, builds the row adapter and checks the preselected rows.
 * After that the ListView alone holds the check state, and getCheckedItems reads it back by
 * position on OK. In multi-choice mode a select-all checkbox and its label check or uncheck every
 * row, and row clicks keep that box in step.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;
import com.weldaza.mightypilates.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.gestures.GestureObserver;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

@Instrumented
public class MultiChoiceDialogFragment<T extends MultiChoiceDialogFragment.NamedItem> extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read by onCreateDialog; both sides must use the same
     * key for each value.
     */
    private static final String ARGUMENT_KEY_TITLE = "key_title";
    private static final String ARGUMENT_KEY_ITEMS = "key_items";
    private static final String ARGUMENT_KEY_SELECTED_ITEMS = "key_selected_items";
    private static final String ARGUMENT_KEY_CHOICE_MODE = "key_choice_mode";

    /**
     * The row view renders getName through Html.fromHtml, so markup in a name is interpreted
     * rather than shown literally.
     */
    public interface NamedItem {
        String getName();
    }

    public interface OnSelectionListener<T> {
        public void onItemsSelected(List<T> items);
    }

    /**
     * Data
     */
    private ArrayList<T> items;
    /**
     * Items to check when the dialog opens; when none are passed it becomes a copy of all items,
     * so every row starts checked.
     */
    private ArrayList<T> selectedItems;

    /**
     * A ListView choice-mode constant; CHOICE_MODE_SINGLE hides the select-all row and gives rows
     * radio style, and any other value takes the multi-choice preselection path.
     */
    private int choiceMode;

    /**
     * UI Elements
     */
    private CheckBox selectAllCheckBox;
    private ListView listView;

    private ArrayAdapter<T> adapter;
    private OnSelectionListener<T> listener;
    /**
     * Passed to the builder; defaults to false so the dialog is not cancelable unless
     * setDialogCancelable says otherwise.
     */
    private boolean cancelable = false;
    private boolean allowDeselect = false;

    /**
     * Walks every adapter position and keeps those the ListView marks checked, in list order;
     * positions absent from the sparse array count as unchecked. For example, with three items and
     * positions 0 and 2 checked, it returns items 0 and 2.
     */
    private ArrayList<T> getCheckedItems() {
        ArrayList<T> checkedItems = new ArrayList<T>();

        final SparseBooleanArray checkedIndices = listView.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checkedIndices.get(i, false))
                checkedItems.add(adapter.getItem(i));
        }

        return checkedItems;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FMAAlertDialogTheme);

        final AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        Bundle b = getArguments();

        if (b != null) {

            // Unchecked cast; the bundle holds whatever serializable list newInstance was given.
            List<T> itemList = (List<T>) b.getSerializable(ARGUMENT_KEY_ITEMS);

            items = new ArrayList<T>();

            if (itemList != null) {
                items.addAll(itemList);
            }

            List<T> preItemList = (List<T>) b.getSerializable(ARGUMENT_KEY_SELECTED_ITEMS);

            if (preItemList != null) {
                selectedItems = new ArrayList<T>(preItemList);
            }

            choiceMode = b.getInt(ARGUMENT_KEY_CHOICE_MODE);

            if (items == null) {
                throw new IllegalArgumentException("A list must be provided");
            }

            // No preselection means start with everything selected; Collections.copy only
            // overwrites the same-size list with the same elements.
            if (preItemList == null || preItemList.size() == 0) {
                selectedItems = new ArrayList<T>(items);
                Collections.copy(selectedItems, items);
            }
        }

        builder.setTitle(b.getString(ARGUMENT_KEY_TITLE));
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, (di, which) -> {

            // Confirms when at least one row is checked or allowDeselect is set, replacing items
            // with the checked subset before passing it on. With no items at all it just
            // dismisses; otherwise it shows a centered toast whose wording depends on the choice
            // mode.
            if (getCheckedItems().size() > 0 || allowDeselect) {
                items = getCheckedItems();
                listener.onItemsSelected(items);

                MultiChoiceDialogFragment.this.dismiss();
            } else if (items == null || items.isEmpty()) {
                MultiChoiceDialogFragment.this.dismiss();
            } else {
                if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            R.string.please_select_item,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            R.string.please_select_item_single,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (di, which) -> MultiChoiceDialogFragment.this.dismiss());

        // Inflates with the builder's context so the layout picks up the dialog theme.
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View boundsFrame = inflater.inflate(R.layout.dialog_multiple_choice_list,
                (ViewGroup) getView(),
                false);

        selectAllCheckBox = (CheckBox) boundsFrame.findViewById(R.id.allStaffCheckbox);
        listView = (ListView) boundsFrame.findViewById(R.id.staffListView);
        TextView allStaffLabel = (TextView) boundsFrame.findViewById(R.id.allStaffLabel);
        View topDiv = boundsFrame.findViewById(R.id.topDiv);

        // Each row reuses convertView when given, otherwise inflates the custom row layout, then
        // sets its name label and click handling.
        adapter = new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_multiple_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_select_multiple_list_item, parent, false);
                }

                ((TextView) convertView.findViewById(R.id.staffNameLabel)).setText(Html.fromHtml(getItem(position).getName()));

                // Toggles the row's check state through the ListView, using the tag for the
                // position. Unchecking any row clears select-all, and checking the last unchecked
                // row sets it: with four items and three checked, checking the fourth gives a
                // count of 4 == 4.
                convertView.setOnClickListener(v -> {
                    CheckableRelativeLayout view = (CheckableRelativeLayout) v;
                    if (view.isChecked()) {
                        listView.setItemChecked((int) v.getTag(), false);
                        selectAllCheckBox.setChecked(false);
                    } else {
                        listView.setItemChecked((int) v.getTag(), true);
                        if (listView.getCheckedItemCount() == adapter.getCount())
                            selectAllCheckBox.setChecked(true);
                    }
                });
                // Recycled views move between positions, so the tag is refreshed on every bind and
                // the click handlers read it at click time.
                convertView.setTag(position);

                // In single mode the multi-choice handler is replaced: a click on the position
                // captured at bind time is ignored, and any other click checks that row, which the
                // single-choice ListView makes the only checked one.
                if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
                    ((CheckableRelativeLayout) convertView).setRadio();
                    int currentSelection = listView.getSelectedItemPosition();
                    convertView.setOnClickListener(v -> {
                        if (((int) v.getTag()) == currentSelection) {
                            return;
                        }
                        listView.setItemChecked((int) v.getTag(), true);
                    });

                }

                return convertView;
            }
        };

        listView.setAdapter(adapter);
        // The choice mode must be set before the preselection loops below, since setItemChecked
        // records state according to it.
        listView.setChoiceMode(choiceMode);


        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            selectAllCheckBox.setVisibility(View.GONE);
            allStaffLabel.setVisibility(View.GONE);
            topDiv.setVisibility(View.GONE);


            // Checks the row equal, by equals, to the first preselected item.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (items.get(i).equals(selectedItems.get(0)))
                    listView.setItemChecked(i, true);
            }

        } else {
            // Compares every item with every preselected one; duplicate preselections just check
            // the same row again.
            for (int i = 0; i < adapter.getCount(); i++) {
                for (int j = 0; j < selectedItems.size(); j++) {
                    if (items.get(i).equals(selectedItems.get(j))) {
                        listView.setItemChecked(i, true);
                    }
                }
            }

            // Ticks select-all when the counts match, as in the default case where all items were
            // preselected.
            if (selectedItems.size() == items.size()) {
                selectAllCheckBox.setChecked(true);
            }
        }

        // The click has already flipped the box, so its new state decides whether every row is
        // checked or unchecked.
        selectAllCheckBox.setOnClickListener(v -> {
            boolean isChecked = ((CheckBox)v).isChecked();
            if(isChecked)
            {
                for (int j = 0; j < adapter.getCount();j++)
                {
                    listView.setItemChecked(j, true);
                }
            }else
            {
                for (int j = 0; j < adapter.getCount();j++)
                {
                    listView.setItemChecked(j, false);
                }
            }
        });

        // Clicking the label does not change the box, so it toggles the box first and then applies
        // the same all-rows update.
        allStaffLabel.setOnClickListener(v -> {
            selectAllCheckBox.toggle();
            boolean isChecked = selectAllCheckBox.isChecked();
            if(isChecked)
            {
                for (int j = 0; j < adapter.getCount();j++)
                {
                    listView.setItemChecked(j, true);
                }
            }else
            {
                for (int j = 0; j < adapter.getCount();j++)
                {
                    listView.setItemChecked(j, false);
                }
            }
        });

        builder.setView(boundsFrame);
        return builder.create();
    }

    /**
     * The listener is kept in an instance field, not in the bundle. Both lists are cast to
     * Serializable, so a list type that is not Serializable throws ClassCastException here.
     */
    public static MultiChoiceDialogFragment newInstance(String title, List<?> items, List<?> preSelectedItems, int choiceMode, OnSelectionListener listener) {
        MultiChoiceDialogFragment frag = new MultiChoiceDialogFragment();
        frag.listener = listener;

        final Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_KEY_TITLE, title);
        bundle.putSerializable(ARGUMENT_KEY_ITEMS, (Serializable) items);
        bundle.putSerializable(ARGUMENT_KEY_SELECTED_ITEMS, (Serializable) preSelectedItems);
        bundle.putInt(ARGUMENT_KEY_CHOICE_MODE, choiceMode);

        frag.setArguments(bundle);

        return frag;
    }

    /** Gives the dialog its listener again once the system re-created it, as after a rotation. */
    public void setOnSelectionListener(OnSelectionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Stores the flag for the builder and also sets the fragment's own cancelable state.
     */
    public void setDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        setCancelable(cancelable);
    }

    /** Lets the member confirm with nothing checked; the listener then gets an empty list. */
    public void setAllowDeselect(boolean allowDeselect) {
        this.allowDeselect = allowDeselect;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports start and stop to the instrumentation library's gesture observer; the same
        // pairing appears in the other picker dialog.
        GestureObserver.getInstance().onActivityOrFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GestureObserver.getInstance().onActivityOrFragmentStopped(this);
    }
}
