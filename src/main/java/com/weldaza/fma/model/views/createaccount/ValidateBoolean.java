package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field is ticked ("true"), as an agreement must be.
 */
public class ValidateBoolean implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return field != null && Boolean.parseBoolean(field.getValue());
    }
}
