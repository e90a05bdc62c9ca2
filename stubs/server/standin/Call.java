// Stand-in back end (not the real product): one request as the app sent it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Call {

    public final String method;
    /** The path below the host, e.g. {@code /rest/user/sites}. */
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, List<String>> headers;
    public final String body;

    Call(String method, String path, String rawQuery, Map<String, List<String>> headers, String body) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(name, value);
            }
        }
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    public JsonElement json() {
        return JsonParser.parseString(body.isEmpty() ? "null" : body);
    }

    /** The bearer token the call carries, or null. */
    public String bearer() {
        String authorization = header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    public boolean is(String method, String path) {
        return this.method.equals(method) && this.path.equalsIgnoreCase(path);
    }

    /** The path's segments, e.g. {@code ["rest", "user", "12", "sync"]}. */
    public String[] segments() {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return trimmed.split("/");
    }
}
