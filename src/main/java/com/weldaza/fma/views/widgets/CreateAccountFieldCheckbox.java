/*
 * A field that uses a CheckBox as its widget and stores its state as the string "true" or "false".
 * The box's own text takes the place of the separate label.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.widget.CheckBox;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;

/**
 * A yes/no field, stored as "true" or "false".
 */
public class CreateAccountFieldCheckbox extends CreateAccountFieldView<CheckBox> {

    public CreateAccountFieldCheckbox(Context context) {
        super(context);
        // Every change to the check stores the new value, whether it comes from a tap or from
        // code.
        getWidget().setOnCheckedChangeListener((button, checked) -> updateValue(String.valueOf(checked)));
    }

    @Override
    protected CheckBox createWidget(Context context) {
        return new CheckBox(context);
    }

    @Override
    public void setInfo(CreateAccountFieldInfo info) {
        super.setInfo(info);
        // the box carries the label itself
        getLabel().setVisibility(GONE);
        // A label resource id of 0 means no label, and the box keeps its current text.
        if (info.getLabel() != 0) {
            getWidget().setText(info.getLabel());
        }
    }

    @Override
    public void setFieldViewAsInvalid(boolean invalid) {
        super.setFieldViewAsInvalid(invalid);
        // Copies the colour the base call left on the label, because the label is hidden and the
        // box shows the text.
        getWidget().setTextColor(getLabel().getCurrentTextColor());
    }

    @Override
    public void setWidgetValue(String value) {
        // parseBoolean returns true only for "true" (ignoring case); any other value, including
        // null, gives false.
        boolean checked = Boolean.parseBoolean(value);
        getWidget().setChecked(checked);
        updateValue(String.valueOf(checked));
    }
}
