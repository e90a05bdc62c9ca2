package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.mightypilates.R;

/**
 * One field of the account form: its label above an input widget. What the member enters is written
 * into the field's {@link CreateAccountFieldInfo} as they enter it.
 *
 * @param <T> the input widget
 */
public abstract class CreateAccountFieldView<T extends View> extends LinearLayout {

    private final TextView label;
    private final T widget;
    private CreateAccountFieldInfo info;

    public CreateAccountFieldView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        label = new TextView(context);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        widget = createWidget(context);
        addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Makes the input widget; called once, from the constructor. */
    protected abstract T createWidget(Context context);

    /** Shows the value (as stored in the field info) in the widget. */
    public abstract void setWidgetValue(String value);

    public T getWidget() {
        return widget;
    }

    protected TextView getLabel() {
        return label;
    }

    public CreateAccountFieldInfo getInfo() {
        return info;
    }

    public void setInfo(CreateAccountFieldInfo info) {
        this.info = info;
        if (info.getLabel() != 0) {
            label.setText(info.getLabel());
        }
        label.setVisibility(info.getLabel() != 0 ? VISIBLE : GONE);
    }

    /** Stores what the member entered. */
    protected void updateValue(String value) {
        if (info != null) {
            info.setValue(value);
        }
    }

    /** Marks the field as one that still needs a (valid) value. */
    public void setFieldViewAsInvalid(boolean invalid) {
        label.setTextColor(ContextCompat.getColor(getContext(),
                invalid ? R.color.signin_field_invalid : R.color.signin_field_label));
    }
}
