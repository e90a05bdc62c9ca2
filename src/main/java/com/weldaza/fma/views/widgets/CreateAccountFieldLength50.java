/*
 * Caps the inherited text field at 50 characters by replacing the EditText's input filters with
 * one length filter.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputFilter;

/**
 * A free-text field of at most 50 characters.
 */
public class CreateAccountFieldLength50 extends CreateAccountFieldText {

    public CreateAccountFieldLength50(Context context) {
        super(context);
        getWidget().setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    }
}
