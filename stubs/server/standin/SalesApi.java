// Stand-in back end (not the real product): the Connect REST calls of buying: the studio's active
// service categories and the member's stored cards (billing info).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SalesApi implements StandInServer.Service {

    private final State state;

    SalesApi(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        String[] path = call.segments();
        boolean billing = path.length == 4 && path[1].equals("user") && path[3].equals("billinginfo") && call.method.equals("GET");
        if (!billing && !call.is("GET", "/rest/servicecategory/fetchactive")) {
            return null;
        }
        if (state.grant(call) == null || (billing && state.user(call) == null)) {
            return Reply.oauthError(401, "invalid_token");
        }
        JsonArray answer = new JsonArray();
        if (billing) {
            if (!path[2].equals(state.user(call).get("id").getAsString())) {
                return Reply.empty(403);
            }
            for (JsonElement card : SalesService.cardsOf(state, state.user(call))) {
                JsonObject shown = card.getAsJsonObject().deepCopy();
                shown.remove("userId");
                shown.remove("token");
                answer.add(shown);
            }
            return Reply.json(answer);
        }
        for (JsonElement element : state.array("serviceCategories")) {
            JsonObject category = element.getAsJsonObject();
            if (category.get("siteId").getAsString().equals(call.header("SiteId"))) {
                JsonObject shown = new JsonObject();
                shown.add("id", category.get("id"));
                shown.add("name", category.get("name"));
                answer.add(shown);
            }
        }
        return Reply.json(answer);
    }
}
