/*
 * Changes the inherited text field's keyboard to postal-address text with every character
 * capitalised, replacing the plain text type the superclass sets.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A postal code.
 */
public class CreateAccountFieldPostalCode extends CreateAccountFieldText {

    public CreateAccountFieldPostalCode(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }
}
