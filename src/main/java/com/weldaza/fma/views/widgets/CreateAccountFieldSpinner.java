package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice from a list. The value stored is the chosen item's code; the first row is "nothing chosen".
 */
public class CreateAccountFieldSpinner extends CreateAccountFieldView<Spinner> {

    /** One choice: the name shown and the code stored. */
    public static class Item {
        private String name;
        private String code;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each row by toString, so a null name shows as an empty row.
            return name == null ? "" : name;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final ArrayAdapter<Item> adapter;
    /** A value given before the items that hold it. */
    private String pendingValue;

    public CreateAccountFieldSpinner(Context context) {
        super(context);
        // The adapter wraps this same list, so changes to items show after notifyDataSetChanged.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getWidget().setAdapter(adapter);
        // This adds the "none" row, so position 0 always exists before any listener can run.
        setItems(new ArrayList<>());
        getWidget().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipping here keeps the row-0 selection (made when the spinner is built or
                // refilled) from storing "" over a value that is still waiting for its items.
                if (position == 0 && pendingValue != null && !pendingValue.isEmpty()) {
                    // the items for the given value have not come yet
                    return;
                }
                Item item = items.get(position);
                updateValue(item.getCode());
                onItemChosen(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected Spinner createWidget(Context context) {
        return new Spinner(context, Spinner.MODE_DROPDOWN);
    }

    /** Called when the member (or a given value) picks an item; the first item means none. */
    protected void onItemChosen(Item item) {
    }

    public void setItems(List<Item> choices) {
        // The code is read before the list is cleared, because the old position may point at
        // another item afterwards.
        int selected = getWidget().getSelectedItemPosition();
        String chosen = selected > 0 ? items.get(selected).getCode() : null;
        items.clear();
        Item none = new Item();
        none.setName("");
        none.setCode("");
        items.add(none);
        items.addAll(choices);
        adapter.notifyDataSetChanged();
        // A waiting value takes precedence over the member's earlier choice.
        if (pendingValue != null) {
            setWidgetValue(pendingValue);
        } else if (chosen != null) {
            // the chosen row may hold another item now: choose the same item again, or none
            setWidgetValue(indexOf(chosen) > 0 ? chosen : "");
        }
    }

    /** Choices whose name is also their code. */
    public void setStringItems(List<String> choices) {
        List<Item> list = new ArrayList<>();
        for (String choice : choices) {
            Item item = new Item();
            item.setName(choice);
            item.setCode(choice);
            list.add(item);
        }
        setItems(list);
    }

    protected List<Item> getItems() {
        return items;
    }

    /** The row whose code, or else whose name, is the value (ignoring case); -1 when none is. */
    protected int indexOf(String value) {
        // Null or empty maps to the "none" row, so clearing a value never leaves it pending.
        if (value == null || value.isEmpty()) {
            return 0;
        }
        // All codes are tried before any name, so a code match wins even when an earlier row's
        // name also matches. Both loops start at 1 to skip the "none" row.
        for (int i = 1; i < items.size(); i++) {
            if (value.equalsIgnoreCase(items.get(i).getCode())) {
                return i;
            }
        }
        for (int i = 1; i < items.size(); i++) {
            if (value.equalsIgnoreCase(items.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the item whose code or name is the value; remembered until such an item comes. */
    @Override
    public void setWidgetValue(String value) {
        int index = indexOf(value);
        // An unknown value leaves the selection and the stored value as they were until setItems
        // brings its item.
        if (index < 0) {
            pendingValue = value;
            return;
        }
        pendingValue = null;
        getWidget().setSelection(index);
        // The value is stored here, because setSelection reports nothing when the row is already
        // selected.
        updateValue(items.get(index).getCode());
        onItemChosen(items.get(index));
    }
}
