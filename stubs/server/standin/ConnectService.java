// Stand-in back end (not the real product): connect.service.example, the Connect REST API.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ConnectService implements StandInServer.Service {

    private final State state;
    /** Each part of the API, tried in turn; a part answers null for a call that isn't its own. */
    private final List<StandInServer.Service> parts = new ArrayList<>();

    ConnectService(State state) {
        this.state = state;
        parts.add(new SalesApi(state));
        parts.add(new ScheduleApi(state));
        parts.add(new AccountApi(state));
        parts.add(new SigninApi(state));
    }

    @Override
    public Reply handle(Call call) {
        for (StandInServer.Service part : parts) {
            Reply reply = part.handle(call);
            if (reply != null) {
                return reply;
            }
        }
        if (state.grant(call) == null) {
            return Reply.oauthError(401, "invalid_token");
        }
        JsonObject user = state.user(call);
        String[] path = call.segments();
        if (call.is("GET", "/rest/Location/")) {
            JsonObject site = state.find("sites", "siteId", call.header("SiteId"));
            JsonArray locations = new JsonArray();
            if (site != null) {
                for (JsonElement location : site.getAsJsonArray("locations")) {
                    JsonObject copy = location.getAsJsonObject().deepCopy();
                    copy.add("siteId", site.get("siteId"));
                    locations.add(copy);
                }
            }
            return Reply.json(locations);
        }
        if (user == null) {
            return Reply.oauthError(401, "invalid_token");
        }
        if (call.is("GET", "/rest/user")) {
            return Reply.json(publicUser(user));
        }
        if (call.is("GET", "/rest/user/sites")) {
            JsonArray sites = new JsonArray();
            for (JsonElement siteId : user.getAsJsonArray("sites")) {
                JsonObject site = new JsonObject();
                site.add("siteId", siteId);
                sites.add(site);
            }
            return Reply.json(sites);
        }
        if (path.length == 4 && path[1].equals("user") && path[3].equals("sync") && call.method.equals("POST")) {
            return path[2].equals(user.get("id").getAsString()) ? Reply.empty(200) : Reply.empty(403);
        }
        return null;
    }

    /** The member as the API shows them: without the password and linked accounts. */
    static JsonObject publicUser(JsonObject user) {
        JsonObject shown = user.deepCopy();
        shown.remove("password");
        shown.remove("facebookToken");
        shown.remove("sites");
        return shown;
    }
}
