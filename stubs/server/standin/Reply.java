// Stand-in back end (not the real product): the answer to one call.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class Reply {

    private static final Gson GSON = new Gson();

    public final int status;
    public final String contentType;
    public final String body;

    public Reply(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(Object value) {
        return json(200, value);
    }

    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", value instanceof String ? (String) value : GSON.toJson(value));
    }

    public static Reply xml(String xml) {
        return new Reply(200, "text/xml; charset=utf-8", xml);
    }

    public static Reply empty(int status) {
        return new Reply(status, "text/plain", "");
    }

    /** An OAuth-style refusal: {"Message": "{\"error\":\"...\"}"}, the shape the app's ErrorResponse reads. */
    public static Reply oauthError(int status, String error) {
        JsonObject nested = new JsonObject();
        nested.addProperty("error", error);
        JsonObject body = new JsonObject();
        body.addProperty("Message", nested.toString());
        return json(status, body);
    }

    /** A Connect API refusal: {"ErrorCode": n, "Error": "..."} (the app reads the code). */
    public static Reply error(int status, int errorCode, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("ErrorCode", errorCode);
        body.addProperty("Error", message);
        return json(status, body);
    }
}
