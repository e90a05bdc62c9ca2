/*
 * Backs a form field with an EditText, starting as plain text that subclasses may override. Every
 * edit is copied into the field info through updateValue, and a hint from the info is applied when
 * one is set.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;

/**
 * A free-text field.
 */
public class CreateAccountFieldText extends CreateAccountFieldView<EditText> {

    public CreateAccountFieldText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT);
        // The watcher runs after every change, including text set by setWidgetValue, so
        // programmatic text also reaches the field info.
        getWidget().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValue(s.toString());
            }
        });
    }

    /**
     * Called from the superclass constructor before this constructor's body runs, so it must not
     * depend on anything set up here.
     */
    @Override
    protected EditText createWidget(Context context) {
        return new EditText(context);
    }

    public void setInputType(int inputType) {
        getWidget().setInputType(inputType);
    }

    @Override
    public void setInfo(CreateAccountFieldInfo info) {
        super.setInfo(info);
        // A hint of 0 means no resource, so the widget keeps its current hint.
        if (info.getHint() != 0) {
            getWidget().setHint(info.getHint());
        }
    }

    @Override
    public void setWidgetValue(String value) {
        // Null shows as empty text, which the watcher then stores as an empty string.
        getWidget().setText(value == null ? "" : value);
    }
}
