/*
 * Changes the inherited text field's keyboard to person-name text that capitalises the first
 * letter of each word, replacing the plain text type.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A person's name, capitalised word by word.
 */
public class CreateAccountFieldName extends CreateAccountFieldText {

    public CreateAccountFieldName(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }
}
