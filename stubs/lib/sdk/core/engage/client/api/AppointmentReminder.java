// Stand-in for the maker's Engage SDK appointment reminders: keeps the token and request manager it is given.
package sdk.core.engage.client.api;

import app.api.request.RequestManager;

import com.mindbodyonline.domain.Token;

public final class AppointmentReminder {

    private static Token token;
    private static RequestManager requestManager;

    private AppointmentReminder() {
    }

    public static void setToken(Token newToken) {
        token = newToken;
    }

    public static void setRequestManager(RequestManager manager) {
        requestManager = manager;
    }
}
