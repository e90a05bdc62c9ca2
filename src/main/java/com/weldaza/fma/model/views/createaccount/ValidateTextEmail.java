/*
 * Checks the trimmed field value against one compiled address pattern; a null field or a null
 * value fails.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.util.regex.Pattern;

/**
 * Valid when the field holds an e-mail address.
 */
public class ValidateTextEmail implements ValidateField<CreateAccountFieldInfo> {

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return field != null && field.getValue() != null && EMAIL.matcher(field.getValue().trim()).matches();
    }
}
