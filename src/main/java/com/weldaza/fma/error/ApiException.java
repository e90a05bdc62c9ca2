/*
 * Checked exception that carries an optional error code and error detail alongside the usual
 * message and cause. When no message was given, getMessage falls back to the detail, so callers
 * still get readable text.
 */
package com.weldaza.fma.error;

public class ApiException extends Exception {

    static {
        System.getProperty("line.separator");
    }

    private String errorCode;
    private String errorDetail;

    public ApiException() {
    }

    public ApiException(String message, String errorCode, String errorDetail) {
        // Delegates with a null cause, so the field assignments live only in the four-argument
        // constructor.
        this(message, null, errorCode, errorDetail);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause, String errorCode, String errorDetail) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Example: new ApiException(null, code, "timeout") reports "timeout", while any non-null
        // message takes precedence over the detail.
        if (message == null && errorDetail != null)
            message = errorDetail;
        return message;
    }
}
