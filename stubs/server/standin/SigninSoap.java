// Stand-in back end (not the real product): the SOAP client calls of sign-in, account creation and the
// profile form: the member's client record at the studio, new passwords, required fields, referral types.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class SigninSoap {

    /** Client fields (SOAP names) and the member's account fields (REST names) that hold the same value. */
    static final String[][] SHARED = {{"FirstName", "firstname"}, {"LastName", "lastname"}, {"AddressLine1", "address"},
            {"City", "city"}, {"State", "state"}, {"Country", "country"}, {"Gender", "gender"},
            {"MobilePhone", "mobilePhone"}, {"PostalCode", "zip"}, {"EmailOptIn", "marketingOptIn"}, {"BirthDate", "birthDate"}};

    private static final String[] FIELDS = {"Email", "FirstName", "MiddleName", "LastName", "EmailOptIn", "Gender",
            "AddressLine1", "City", "State", "Country", "PostalCode", "MobilePhone", "HomePhone", "WorkPhone", "BirthDate",
            "ReferredBy", "EmergencyContactInfoName", "EmergencyContactInfoRelationship", "EmergencyContactInfoPhone",
            "LiabilityRelease"};

    private SigninSoap() {
    }

    static void register(State state, Map<String, Soap.Action> actions) {
        actions.put("GetClients", request -> {
            JsonObject user = member(state, request);
            if ("true".equals(request.text("RequiresConvert"))) {
                SigninApi.linkSite(user, request.siteId());
            }
            JsonObject client = user.getAsJsonObject("client");
            return "<Clients>" + (client == null ? "" : client(client)) + "</Clients>";
        });
        actions.put("SendUserNewPassword", request -> {
            String email = request.text("UserEmail");
            for (JsonElement account : state.array("legacyAccounts")) {
                JsonObject client = account.getAsJsonObject().getAsJsonObject("client");
                if (client.get("Email").getAsString().equalsIgnoreCase(email)
                        && account.getAsJsonObject().get("siteId").getAsString().equals(request.siteId())) {
                    JsonObject reset = new JsonObject();
                    reset.addProperty("email", email);
                    reset.addProperty("siteId", request.siteId());
                    state.array("passwordResets").add(reset);
                    return "";
                }
            }
            throw new Soap.Failure("InvalidParameters", 201, "No client has the e-mail " + email);
        });
        actions.put("AddOrUpdateClients", request -> {
            JsonObject user = member(state, request);
            JsonObject client = user.getAsJsonObject("client");
            List<String> ids = request.texts("ID");
            String home = request.text("HomeLocation");
            String id = ids.size() > (home == null ? 0 : 1) ? ids.get(0) : null;
            if (id != null && (client == null || !id.equals(client.get("ID").getAsString()))) {
                throw new Soap.Failure("InvalidParameters", 201, "Client " + id + " is not yours");
            }
            if (client == null) {
                client = new JsonObject();
                client.addProperty("ID", String.valueOf(state.nextId()));
                client.addProperty("Email", user.get("username").getAsString());
                user.add("client", client);
            }
            for (String field : FIELDS) {
                String value = request.text(field);
                if (value != null) {
                    client.addProperty(field, value);
                }
            }
            if (home != null) {
                JsonObject location = new JsonObject();
                location.addProperty("ID", home);
                client.add("HomeLocation", location);
            }
            for (String[] pair : SHARED) {
                if (client.has(pair[0])) {
                    String value = client.get(pair[0]).getAsString();
                    if (pair[1].equals("marketingOptIn")) {
                        user.addProperty(pair[1], Boolean.parseBoolean(value));
                    } else {
                        user.addProperty(pair[1], pair[1].equals("birthDate") ? value.substring(0, Math.min(10, value.length())) : value);
                    }
                }
            }
            return "<Clients>" + client(client) + "</Clients>";
        });
        actions.put("GetRequiredClientFields", request ->
                strings("RequiredClientFields", SigninApi.settings(state, request.siteId()), "requiredFields"));
        actions.put("GetClientReferralTypes", request ->
                strings("ReferralTypes", SigninApi.settings(state, request.siteId()), "referralTypes"));
    }

    /** The member behind the request's bearer token. */
    private static JsonObject member(State state, Soap.Request request) {
        JsonObject user = state.user(request.call);
        if (user == null) {
            throw new Soap.Failure("InvalidCredentials", 302, "Sign in first");
        }
        return user;
    }

    /** A client record as a SOAP Client element. */
    static String client(JsonObject client) {
        StringBuilder xml = new StringBuilder("<Client>");
        for (Map.Entry<String, JsonElement> field : client.entrySet()) {
            if (field.getValue().isJsonObject()) {
                xml.append('<').append(field.getKey()).append('>');
                for (Map.Entry<String, JsonElement> part : field.getValue().getAsJsonObject().entrySet()) {
                    xml.append(Soap.element(part.getKey(), part.getValue().getAsString()));
                }
                xml.append("</").append(field.getKey()).append('>');
            } else if (!field.getValue().isJsonNull()) {
                xml.append(Soap.element(field.getKey(), field.getValue().getAsString()));
            }
        }
        return xml.append("</Client>").toString();
    }

    private static String strings(String list, JsonObject settings, String name) {
        StringBuilder xml = new StringBuilder("<" + list + ">");
        if (settings != null) {
            for (JsonElement value : settings.getAsJsonArray(name)) {
                xml.append(Soap.element("string", value.getAsString()));
            }
        }
        return xml.append("</").append(list).append('>').toString();
    }
}
