// Stand-in back end (not the real product): the REST calls of sign-in and account creation on the Connect
// API (new members, legacy upgrades, Facebook sign-up, password resets, activation e-mails, profile updates,
// countries) and on the API host (the studio's liability release and the signed release).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SigninApi implements StandInServer.Service {

    private static final String[] ACCOUNT_FIELDS = {"firstname", "lastname", "address", "city", "state", "country",
            "gender", "mobilePhone", "zip", "marketingOptIn", "birthDate"};

    private final State state;

    SigninApi(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        String[] path = call.segments();
        String siteId = call.header("SiteId");
        if (call.is("POST", "/Users/ChangeRequest/Password")) {
            JsonObject user = state.find("users", "username", call.body.replace("\"", "").trim());
            if (user == null) {
                return Reply.error(404, 404, "No account has that e-mail.");
            }
            JsonObject reset = new JsonObject();
            reset.add("email", user.get("username"));
            reset.addProperty("siteId", siteId);
            state.array("passwordResets").add(reset);
            return Reply.empty(200);
        }
        if (call.is("GET", "/Settings/LiabilityRelease")) {
            JsonObject settings = settings(state, siteId);
            return settings == null ? Reply.empty(404) : Reply.json(settings.get("liabilityRelease"));
        }
        boolean signup = call.is("POST", "/rest/ThirdPartyProviderLink/SignUp");
        boolean worldRegions = call.method.equals("GET") && call.path.toLowerCase().startsWith("/rest/worldregions/country");
        boolean userCall = path.length >= 3 && path[0].equals("rest") && path[1].equals("user") && path[2].matches("\\d+")
                && (path.length == 3 ? call.method.equals("PUT") : path.length == 4 && path[3].equals("verify"));
        if (!signup && !worldRegions && !userCall && !call.is("POST", "/rest/engage/create") && !call.is("POST", "/rest/user")
                && !call.is("POST", "/rest/user/SyncProfile") && !call.is("POST", "/Documents/LiabilityRelease")) {
            return null;
        }
        if (state.grant(call) == null) {
            return Reply.oauthError(401, "invalid_token");
        }
        if (worldRegions) {
            return regions(path);
        }
        if (call.is("POST", "/rest/user")) {
            JsonObject body = call.json().getAsJsonObject();
            if (state.find("users", "username", body.get("username").getAsString()) != null) {
                return Reply.error(409, 329, "An account with that e-mail exists already.");
            }
            JsonObject user = newUser(body.get("username").getAsString(), body.get("password").getAsString(), siteId);
            copyAccount(body, user);
            return Reply.json(user.get("id"));
        }
        if (call.is("POST", "/rest/engage/create")) {
            return convert(call.json().getAsJsonObject(), siteId);
        }
        if (signup) {
            return signUp(call.json().getAsJsonObject(), siteId);
        }
        JsonObject user = state.user(call);
        if (user == null || (userCall && !path[2].equals(user.get("id").getAsString()))) {
            return Reply.empty(403);
        }
        if (call.is("POST", "/rest/user/SyncProfile")) {
            linkSite(user, siteId);
        } else if (call.is("POST", "/Documents/LiabilityRelease")) {
            if (!call.body.contains("name=\"Data\"") || !call.body.contains("PNG")) {
                return Reply.error(400, 400, "The signature is missing.");
            }
            JsonObject signature = new JsonObject();
            signature.add("userId", user.get("id"));
            signature.addProperty("siteId", siteId);
            state.array("liabilitySignatures").add(signature);
            if (user.has("client")) {
                user.getAsJsonObject("client").addProperty("LiabilityRelease", true);
            }
        } else if (path.length == 4) {
            JsonObject mail = new JsonObject();
            mail.add("username", user.get("username"));
            mail.addProperty("siteId", siteId);
            state.array("activationMails").add(mail);
        } else {
            copyAccount(call.json().getAsJsonObject(), user);
        }
        return Reply.empty(200);
    }

    /** The studio's sign-up settings: required client fields, referral types, liability release. */
    static JsonObject settings(State state, String siteId) {
        return state.find("clientSettings", "siteId", siteId);
    }

    static void linkSite(JsonObject user, String siteId) {
        JsonArray sites = user.getAsJsonArray("sites");
        if (siteId != null && !sites.contains(new com.google.gson.JsonPrimitive(Integer.valueOf(siteId)))) {
            sites.add(Integer.valueOf(siteId));
        }
    }

    /** A password grant with a subscriber id for a legacy (studio-only) account, or null. */
    static State.Grant legacyGrant(State state, JsonObject grant) {
        for (JsonElement element : state.array("legacyAccounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("siteId").getAsString().equals(grant.get("subscriberId").getAsString())
                    && account.get("username").getAsString().equalsIgnoreCase(grant.get("username").getAsString())
                    && account.get("password").getAsString().equals(grant.get("password").getAsString())) {
                State.Grant issued = state.issue(null);
                account.addProperty("accessToken", state.accessTokenOf(issued));
                return issued;
            }
        }
        return null;
    }

    private JsonObject newUser(String username, String password, String siteId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", state.nextId());
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("verified", false);
        user.addProperty("marketingOptIn", false);
        user.addProperty("exchangeUser", false);
        user.add("sites", new JsonArray());
        linkSite(user, siteId);
        state.array("users").add(user);
        return user;
    }

    /** Stores the account fields of the body in the member, and in their client record where they are shared. */
    private void copyAccount(JsonObject body, JsonObject user) {
        for (String field : ACCOUNT_FIELDS) {
            if (body.has(field) && !body.get(field).isJsonNull()) {
                JsonObject country = field.equals("country") ? state.find("countries", "name", body.get(field).getAsString()) : null;
                user.add(field, country != null ? country.get("code") : body.get(field));
            }
        }
        JsonObject client = user.getAsJsonObject("client");
        for (String[] pair : SigninSoap.SHARED) {
            if (client != null && user.has(pair[1])) {
                String value = user.get(pair[1]).getAsString();
                client.addProperty(pair[0], pair[0].equals("BirthDate") ? value + "T00:00:00" : value);
            }
        }
    }

    /** Upgrades a legacy account (signed in with its subscriber token) to a member with the password given. */
    private Reply convert(JsonObject engageUser, String siteId) {
        JsonObject account = engageUser.has("accessToken")
                ? state.find("legacyAccounts", "accessToken", engageUser.get("accessToken").getAsString()) : null;
        if (account == null || !account.get("siteId").getAsString().equals(siteId)) {
            return Reply.error(400, 354, "There is no account to upgrade.");
        }
        String email = account.getAsJsonObject("client").get("Email").getAsString();
        if (state.find("users", "username", email) != null) {
            return Reply.error(400, 329, "An account with that e-mail exists already.");
        }
        String password = engageUser.get("password").getAsString();
        if (password.length() < 8) {
            return Reply.error(400, 618, "Choose a password of 8 characters or more.");
        }
        JsonObject user = newUser(email, password, siteId);
        user.addProperty("verified", true);
        user.add("client", account.getAsJsonObject("client"));
        copyAccount(account, user);
        state.array("legacyAccounts").remove(account);
        return Reply.json(ConnectService.publicUser(user));
    }

    /** Creates a member from a Facebook account, unless it (or its e-mail) has one already. */
    private Reply signUp(JsonObject link, String siteId) {
        String token = link.get("token").getAsString();
        JsonObject profile = state.find("facebookProfiles", "token", token);
        if (profile == null) {
            return Reply.error(400, 400, "Facebook does not know this token.");
        }
        if (state.find("users", "facebookToken", token) != null
                || state.find("users", "username", profile.get("email").getAsString()) != null) {
            return Reply.error(409, 409, "This Facebook account is linked to an account already.");
        }
        JsonObject user = newUser(profile.get("email").getAsString(), java.util.UUID.randomUUID().toString(), siteId);
        user.addProperty("verified", true);
        user.addProperty("facebookToken", token);
        copyAccount(profile, user);
        return Reply.json(link);
    }

    private Reply regions(String[] path) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : state.array("countries")) {
            JsonObject country = element.getAsJsonObject();
            if (path.length == 3) {
                JsonObject shown = country.deepCopy();
                shown.remove("provinces");
                answer.add(shown);
            } else if (path.length == 5 && country.get("id").getAsString().equals(path[3])) {
                for (JsonElement province : country.getAsJsonArray("provinces")) {
                    JsonObject shown = province.getAsJsonObject().deepCopy();
                    shown.add("countryCode", country.get("code"));
                    answer.add(shown);
                }
            }
        }
        return Reply.json(answer);
    }
}
