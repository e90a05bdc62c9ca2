/*
 * Holds the status, error code and message every SOAP answer shares; subclasses add their results
 * and build their error text from these.
 */
package com.weldaza.fma.model;

/**
 * What every SOAP answer carries: its status, error code and message.
 */
public class BaseMindBodyResponse {

    private String status;
    private String errorCode;
    private String message;

    /**
     * Only the exact, case-sensitive status "Success" counts; null or any other status, such as
     * "FailedAction", is a failure.
     */
    public boolean isSuccess() {
        return "Success".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
