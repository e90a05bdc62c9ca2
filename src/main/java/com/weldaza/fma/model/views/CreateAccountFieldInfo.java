package com.weldaza.fma.model.views;

/**
 * One field of the account form: its label and hint, the name it is sent under, and the value entered.
 */
public class CreateAccountFieldInfo {

    /**
     * Label and hint are plain ints. The value stays null until set, and ValidateNull treats only
     * null as missing.
     */
    private int label;
    private int hint;
    private String parameterName;
    private String value;

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
