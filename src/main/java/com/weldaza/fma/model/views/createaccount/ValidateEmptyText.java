/*
 * Rejects a null field, a null value, or text that trims to nothing: "  " fails and " a " passes.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field holds more than blanks.
 */
public class ValidateEmptyText implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return field != null && field.getValue() != null && !field.getValue().trim().isEmpty();
    }
}
