// Stand-in back end (not the real product): the Connect REST calls of the member's own screens: their
// reviews of past visits and the link of a Facebook account.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AccountApi implements StandInServer.Service {

    private final State state;

    AccountApi(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        String[] path = call.segments();
        boolean reviews = path.length == 4 && path[1].equals("user") && path[3].equals("reviews") && call.method.equals("GET");
        if (!reviews && !call.is("POST", "/rest/reviews") && !call.is("POST", "/rest/ThirdPartyProviderLink")) {
            return null;
        }
        JsonObject user = state.user(call);
        if (user == null) {
            return Reply.oauthError(401, "invalid_token");
        }
        int userId = user.get("id").getAsInt();
        if (reviews) {
            if (!path[2].equals(String.valueOf(userId))) {
                return Reply.empty(403);
            }
            JsonArray mine = new JsonArray();
            for (JsonElement review : state.array("reviews")) {
                if (review.getAsJsonObject().get("userId").getAsInt() == userId) {
                    mine.add(review);
                }
            }
            return Reply.json(mine);
        }
        JsonObject body = call.json().getAsJsonObject();
        if (call.path.equalsIgnoreCase("/rest/reviews")) {
            long visitId = body.get("visitId").getAsLong();
            int rating = body.get("rating").getAsInt();
            if (rating < 1 || rating > 5) {
                return Reply.error(400, 400, "A rating is 1 to 5 stars.");
            }
            if (!ownsVisit(userId, visitId)) {
                return Reply.error(404, 404, "No such visit.");
            }
            JsonArray all = state.array("reviews");
            for (int i = 0; i < all.size(); i++) {
                JsonObject old = all.get(i).getAsJsonObject();
                if (old.get("userId").getAsInt() == userId && old.get("visitId").getAsLong() == visitId) {
                    all.remove(i);
                    break;
                }
            }
            JsonObject review = new JsonObject();
            review.addProperty("id", state.nextId());
            review.addProperty("userId", userId);
            review.addProperty("visitId", visitId);
            review.addProperty("rating", rating);
            review.add("reviewText", body.get("reviewText"));
            all.add(review);
            return Reply.empty(200);
        }
        String token = body.has("token") ? body.get("token").getAsString() : "";
        JsonObject linked = state.find("users", "facebookToken", token);
        if (state.find("facebookProfiles", "token", token) == null) {
            return Reply.error(400, 400, "Facebook does not know this token.");
        }
        if (linked != null && linked != user) {
            return Reply.error(409, 409, "This Facebook account is linked to another account.");
        }
        user.addProperty("facebookToken", token);
        body.addProperty("success", true);
        return Reply.json(body);
    }

    private boolean ownsVisit(int userId, long visitId) {
        for (String list : new String[]{"visits", "pastVisits"}) {
            for (JsonElement visit : state.array(list)) {
                if (visit.getAsJsonObject().get("id").getAsLong() == visitId
                        && visit.getAsJsonObject().get("userId").getAsInt() == userId) {
                    return true;
                }
            }
        }
        return false;
    }
}
