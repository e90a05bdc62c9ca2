// Stand-in back end (not the real product): its in-memory state, seeded from seed.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class State {

    /** A token the stand-in issued: to the app itself (user == null) or to a member. */
    public static final class Grant {
        public final JsonObject user;
        public final String refreshToken;
        public final long expiresAt;

        Grant(JsonObject user, String refreshToken, long expiresAt) {
            this.user = user;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    private final JsonObject data;
    private final AtomicInteger ids = new AtomicInteger(5000);
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();

    public State(JsonObject seed) {
        this.data = seed;
    }

    public static State seed() {
        try (InputStream in = State.class.getResourceAsStream("/standin/seed.json")) {
            return new State(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("standin/seed.json can't be read", e);
        }
    }

    /** The seed's top-level object of that name (settings and the like). */
    public JsonObject object(String name) {
        return data.getAsJsonObject(name);
    }

    /** The seed's top-level list of that name, created empty when the seed has none. */
    public JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The first object of the list whose property equals the value (compared as text, case-insensitive). */
    public JsonObject find(String array, String property, Object value) {
        for (JsonElement element : array(array)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(property) && !object.get(property).isJsonNull()
                    && object.get(property).getAsString().equalsIgnoreCase(String.valueOf(value))) {
                return object;
            }
        }
        return null;
    }

    public int nextId() {
        return ids.incrementAndGet();
    }

    // region tokens
    public Grant issue(JsonObject user) {
        String access = UUID.randomUUID().toString();
        Grant grant = new Grant(user, UUID.randomUUID().toString(),
                System.currentTimeMillis() + object("settings").get("tokenLifetimeSeconds").getAsLong() * 1000);
        accessTokens.put(access, grant);
        refreshTokens.put(grant.refreshToken, grant);
        return grant;
    }

    public String accessTokenOf(Grant grant) {
        for (Map.Entry<String, Grant> entry : accessTokens.entrySet()) {
            if (entry.getValue() == grant) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The grant a refresh token was issued with; it can be used once. */
    public Grant redeem(String refreshToken) {
        Grant grant = refreshTokens.remove(refreshToken);
        if (grant != null) {
            accessTokens.values().remove(grant);
        }
        return grant;
    }

    /** The live grant behind the call's bearer token, or null. */
    public Grant grant(Call call) {
        Grant grant = call.bearer() == null ? null : accessTokens.get(call.bearer());
        return grant == null || grant.expiresAt < System.currentTimeMillis() ? null : grant;
    }

    /** The member behind the call's bearer token, or null for the app's own token or none. */
    public JsonObject user(Call call) {
        Grant grant = grant(call);
        return grant == null ? null : grant.user;
    }

    /** Makes every issued access token expire now, as time passing would. */
    public void expireTokens() {
        for (Map.Entry<String, Grant> entry : new HashMap<>(accessTokens).entrySet()) {
            Grant old = entry.getValue();
            Grant expired = new Grant(old.user, old.refreshToken, 0);
            accessTokens.put(entry.getKey(), expired);
            refreshTokens.put(old.refreshToken, expired);
        }
    }
    // endregion
}
