package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field has a value at all (an empty one counts).
 */
public class ValidateNull implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // A null field fails too. An empty or blank value passes.
        return field != null && field.getValue() != null;
    }
}
