/*
 * Changes the inherited text field's keyboard to the phone-number input class, replacing the plain
 * text type.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A phone number.
 */
public class CreateAccountFieldPhoneNumber extends CreateAccountFieldText {

    public CreateAccountFieldPhoneNumber(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
