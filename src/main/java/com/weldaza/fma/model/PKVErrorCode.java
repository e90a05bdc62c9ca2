package com.weldaza.fma.model;

/**
 * One error of a Perkville answer: its code and a message that can be shown to the member.
 */
public class PKVErrorCode {

    public enum PKVErrorCodes {
        PKVNotEnoughPointsError,
        PKVUnknownError
    }

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The code as a known type; codes this app does not know are {@code PKVUnknownError}. */
    public PKVErrorCodes getCodeType() {
        for (PKVErrorCodes type : PKVErrorCodes.values()) {
            if (type.name().equals(code)) {
                return type;
            }
        }
        return PKVErrorCodes.PKVUnknownError;
    }
}
