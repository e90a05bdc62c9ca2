package com.weldaza.fma.model.views;

/**
 * A rule a form field's value must meet.
 */
public interface ValidateField<T> {

    boolean validate(T field);
}
