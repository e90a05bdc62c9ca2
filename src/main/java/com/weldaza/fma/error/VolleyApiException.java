/*
 * Turns a Volley error into an ApiException whose message is a localized, user-facing string. The
 * generic network-error text is the default. It is replaced by the invalid-login text for
 * unauthorized_client or invalid_grant, or by a locked-out text that embeds a formatted expiry
 * time. The response body is read as an ErrorResponse, and a missing, empty or non-JSON body keeps
 * the default.
 */
package com.weldaza.fma.error;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.mightypilates.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VolleyApiException extends ApiException
{

	public VolleyApiException(VolleyError volleyError)
	{
		// The message is built in a static helper because it must exist before the superclass
		// constructor runs.
		super(getErrorMessage(volleyError));
	}

	private static String getErrorMessage(VolleyError volleyError)
	{
		String result = Application.getInstance().getString(R.string.network_operation_error);

		if (volleyError == null || volleyError.networkResponse == null)
			return result;

		ErrorResponse errorResponse = parseResponse(volleyError.networkResponse);
		if (errorResponse == null)
			return result;

		switch (errorResponse.getErrorType())
		{
		case UNAUTHORIZED_CLIENT:
		case INVALID_GRANT:
			result = Application.getInstance().getString(R.string.dialog_invalid_login_message);
			break;

		case USER_LOCKED_OUT:
			final String lockoutExpiration = formatLockoutTime(errorResponse);
			result =
					Application.getInstance()
							   .getString(R.string.dialog_invalid_login_locked_out_message, lockoutExpiration);
			break;

		case UNKNOWN:
		default:
			break;
		}

		return result;
	}

	private static ErrorResponse parseResponse(NetworkResponse networkResponse)
	{
		ErrorResponse result = null;
		if (networkResponse != null && networkResponse.data != null && networkResponse.data.length != 0)
			try {
				// new String(bytes) decodes with the platform default charset, ignoring any
				// charset the response headers declare.
				result = new Gson().fromJson(new String(networkResponse.data), ErrorResponse.class);
			} catch (JsonParseException e) {
				// not JSON (a SOAP answer, say): the app's own message
			}
		return result;
	}

	public static String formatLockoutTime(ErrorResponse errorResponse)
	{
		final Date date = errorResponse.getLockoutTime();
		// A missing or unparseable lockout time becomes an empty string, so the locked-out text is
		// still shown, just with a blank time.
		if (date == null)
			return "";

		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
	}

}
