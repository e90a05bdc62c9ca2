/*
 * Gson-mapped error body whose Message field holds a second JSON document. getErrorType parses
 * that inner "error" string into a category. getLockoutTime pulls a UTC timestamp out of the same
 * text and is valid only for the locked-out category. Every call parses the message again, so
 * nothing is cached between calls.
 */
package com.weldaza.fma.error;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ErrorResponse
{

	public static enum ErrorType
	{
		INVALID_GRANT, UNAUTHORIZED_CLIENT, USER_LOCKED_OUT, UNKNOWN;
	}

	@SerializedName("Message")
	private String message;

	private String getNestedError()
	{
		if (message == null)
			return null;

		return new Gson().fromJson(message, NestedError.class).error;
	}

	public Date getLockoutTime()
	{
		// Callers must check getErrorType first, because every other category throws here.
		if (getErrorType() != ErrorType.USER_LOCKED_OUT)
			throw new IllegalStateException();

		if (getNestedError() == null)
			return null;

		// Expects exactly nine space-separated words: the six-word prefix "Current User is Locked
		// out until" leaves indexes 6, 7 and 8 for date, time and AM/PM marker.
		final String[] parts = getNestedError().split(" ");
		if (parts.length != 9)
			return null;

		final String timestamp = parts[6] + " " + parts[7] + " " + parts[8];
		final DateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy h:mm:ss a", Locale.US);
		// The text is read as US-locale month/day/year with a 12-hour clock in UTC. An unparseable
		// value yields null rather than an exception.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return dateFormat.parse(timestamp);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	public ErrorType getErrorType()
	{
		final String error = getNestedError();
		if (error == null)
			return ErrorType.UNKNOWN;

		if (error.equals("unauthorized_client"))
		{
			return ErrorType.UNAUTHORIZED_CLIENT;
		}
		else if (error.equals("invalid_grant"))
		{
			return ErrorType.INVALID_GRANT;
		}
		else if (error.startsWith("Current User is Locked out until "))
		{
			return ErrorType.USER_LOCKED_OUT;
		}
		else
		{
			return ErrorType.UNKNOWN;
		}
	}

	private static class NestedError
	{
		@SerializedName("error")
		public String error;
	}

}
