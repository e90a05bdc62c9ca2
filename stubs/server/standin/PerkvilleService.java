// Stand-in back end (not the real product): perkville.service.example, the Perkville rewards API (/v2/...):
// the studio's perks, each member's points and vouchers, the friends they invited.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

final class PerkvilleService implements StandInServer.Service {

    private final State state;

    PerkvilleService(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        JsonObject user = state.user(call);
        if (user == null) {
            return Reply.oauthError(401, "invalid_token");
        }
        JsonObject member = state.find("perkvilleMembers", "userId", user.get("id").getAsString());
        boolean connected = member != null && member.get("connected").getAsBoolean();
        JsonObject body = call.method.equals("POST") ? call.json().getAsJsonObject() : null;
        if (call.is("GET", "/v2/perks/")) {
            JsonObject answer = answer(null, null);
            answer.add("perks", state.array("perks"));
            if (connected) {
                JsonObject connection = new JsonObject();
                connection.addProperty("business_name", state.object("perkville").get("businessName").getAsString());
                connection.add("email", user.get("username"));
                connection.add("points", member.get("points"));
                answer.add("connection", connection);
            }
            return Reply.json(answer);
        }
        if (call.is("POST", "/v2/connections/")) {
            if (member == null) {
                member = new JsonObject();
                member.add("userId", user.get("id"));
                member.addProperty("points", 0);
                member.add("vouchers", new JsonArray());
                state.array("perkvilleMembers").add(member);
            }
            member.addProperty("connected", true);
            return Reply.json(answer(null, null));
        }
        if (call.is("POST", "/v2/invitations/")) {
            String email = body.has("email") ? body.get("email").getAsString().trim() : "";
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Reply.json(answer("PKVInvalidEmailError", "That is not a valid e-mail address."));
            }
            if (state.find("invitations", "email", email) != null) {
                return Reply.json(answer("PKVAlreadyInvitedError", email + " has already been invited."));
            }
            JsonObject invitation = new JsonObject();
            invitation.add("userId", user.get("id"));
            invitation.add("siteId", body.get("site_id"));
            invitation.addProperty("email", email);
            state.array("invitations").add(invitation);
            return Reply.json(answer(null, null));
        }
        if (!connected) {
            return Reply.json(answer("PKVNotConnectedError", "Connect to Perkville first."));
        }
        if (call.is("GET", "/v2/vouchers/")) {
            JsonObject answer = answer(null, null);
            answer.add("expanded", member.getAsJsonArray("vouchers"));
            return Reply.json(answer);
        }
        if (call.is("POST", "/v2/vouchers/")) {
            JsonObject perk = state.find("perks", "id", body.get("perk_id").getAsString());
            if (perk == null || !perk.get("redeem").getAsBoolean()) {
                return Reply.json(answer("PKVInvalidPerkError", "This perk can't be redeemed."));
            }
            int points = member.get("points").getAsInt() - perk.get("points").getAsInt();
            if (points < 0) {
                return Reply.json(answer("PKVNotEnoughPointsError", "Not enough points."));
            }
            member.addProperty("points", points);
            int id = state.nextId();
            JsonObject voucher = new JsonObject();
            voucher.addProperty("id", id);
            voucher.add("title", perk.get("title"));
            voucher.add("points", perk.get("points"));
            voucher.addProperty("code", "PKV-" + id);
            voucher.addProperty("expiration_date", LocalDate.now().plusDays(90) + "T00:00:00");
            member.getAsJsonArray("vouchers").add(voucher);
            return Reply.json(answer(null, null));
        }
        return null;
    }

    /** {"success": true, "errors": []}, or a refusal with one error. */
    private static JsonObject answer(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", code == null);
        JsonArray errors = new JsonArray();
        if (code != null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            errors.add(error);
        }
        answer.add("errors", errors);
        return answer;
    }
}
