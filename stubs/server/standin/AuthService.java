// Stand-in back end (not the real product): auth.service.example, the OAuth token endpoint.
package standin;

import com.google.gson.JsonObject;

final class AuthService implements StandInServer.Service {

    private final State state;

    AuthService(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        if (!call.is("POST", "/issue/oauth2/token")) {
            return null;
        }
        String basic = "Basic " + state.object("settings").get("basicAuthToken").getAsString();
        if (!basic.equals(call.header("Authorization"))) {
            return Reply.oauthError(401, "unauthorized_client");
        }
        JsonObject grant = call.json().getAsJsonObject();
        String type = grant.get("grant_type").getAsString();
        if ("refresh_token".equals(type)) {
            State.Grant old = state.redeem(grant.get("refresh_token").getAsString());
            return old == null ? Reply.oauthError(401, "invalid_grant") : token(state.issue(old.user));
        }
        if ("facebooktoken".equals(type)) {
            JsonObject user = state.find("users", "facebookToken", grant.get("token").getAsString());
            return user == null ? Reply.oauthError(401, "invalid_grant") : token(state.issue(user));
        }
        String username = grant.get("username").getAsString();
        String password = grant.has("password") ? grant.get("password").getAsString() : "";
        JsonObject appUsers = state.object("settings").getAsJsonObject("appUsers");
        if (appUsers.has(username)) {
            return appUsers.get(username).getAsString().equals(password)
                    ? token(state.issue(null)) : Reply.oauthError(401, "invalid_grant");
        }
        JsonObject user = state.find("users", "username", username);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            State.Grant legacy = grant.has("subscriberId") ? SigninApi.legacyGrant(state, grant) : null;
            return legacy == null ? Reply.oauthError(401, "invalid_grant") : token(legacy);
        }
        return token(state.issue(user));
    }

    private Reply token(State.Grant grant) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", state.accessTokenOf(grant));
        token.addProperty("refresh_token", grant.refreshToken);
        token.addProperty("expires_in", state.object("settings").get("tokenLifetimeSeconds").getAsLong());
        token.addProperty("token_type", "Bearer");
        return Reply.json(token);
    }
}
