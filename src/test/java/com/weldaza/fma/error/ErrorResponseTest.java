/*
 * Checks how ErrorResponse reads its Message field. That field carries a JSON object whose error
 * text selects the error type and, for a lockout, holds a lockout time. parse double-encodes the
 * object through Gson, so the nested JSON arrives as a string value.
 */
package com.weldaza.fma.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.util.Date;

import org.junit.Test;

public class ErrorResponseTest {

    private static ErrorResponse parse(String nestedError) {
        // toJson of a String gives a quoted JSON string with its inner quotes escaped, ready to be
        // the value of Message.
        String message = new Gson().toJson("{\"error\":\"" + nestedError + "\"}");
        return new Gson().fromJson("{\"Message\":" + message + "}", ErrorResponse.class);
    }

    @Test
    public void readsTheErrorTypeFromTheNestedMessage() {
        assertEquals(ErrorResponse.ErrorType.INVALID_GRANT, parse("invalid_grant").getErrorType());
        assertEquals(ErrorResponse.ErrorType.UNAUTHORIZED_CLIENT, parse("unauthorized_client").getErrorType());
        assertEquals(ErrorResponse.ErrorType.UNKNOWN, parse("server_error").getErrorType());
        // Unrecognised error texts and a missing Message both fall back to UNKNOWN.
        assertEquals(ErrorResponse.ErrorType.UNKNOWN, new Gson().fromJson("{}", ErrorResponse.class).getErrorType());
    }

    @Test
    public void readsTheLockoutTimeAsUtc() {
        ErrorResponse locked = parse("Current User is Locked out until 3/14/2026 1:05:09 PM");
        assertEquals(ErrorResponse.ErrorType.USER_LOCKED_OUT, locked.getErrorType());
        // The lockout time is compared with a fixed instant, so reading it must not depend on the
        // machine's zone.
        assertEquals(new Date(1773493509000L), locked.getLockoutTime());
        // A lockout message whose time cannot be parsed yields null rather than an exception.
        assertNull(parse("Current User is Locked out until later").getLockoutTime());
    }

    @Test(expected = IllegalStateException.class)
    public void lockoutTimeOfAnotherErrorIsRefused() {
        // Asking any other error type for a lockout time throws IllegalStateException.
        parse("invalid_grant").getLockoutTime();
    }
}
