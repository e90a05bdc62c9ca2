// Stand-in back end (not the real product): brandedapp.service.example, the branded-app API.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class BrandedAppService implements StandInServer.Service {

    private final State state;

    BrandedAppService(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        String[] path = call.segments();
        if (!call.method.equals("GET") || path.length < 3 || !path[0].equals("api")) {
            return null;
        }
        if (path[2].equals("owners") && path.length == 5) {
            JsonObject owner = state.find("owners", "id", path[3]);
            return path[4].equals("checkuser") ? checkUser(owner, call.query.get("app_version")) : gyms(path[3]);
        }
        if (path[2].equals("gyms") && path.length >= 4) {
            JsonObject gym = state.find("gyms", "id", path[3]);
            if (gym == null) {
                return Reply.json(404, error("Unknown gym " + path[3]));
            }
            if (path.length == 4) {
                JsonObject info = gym.getAsJsonObject("info").deepCopy();
                info.addProperty("gymId", path[3]);
                return Reply.json(info);
            }
            JsonObject list = new JsonObject();
            if (path[4].equals("promos")) {
                list.add("promos", gym.has("promos") ? gym.getAsJsonArray("promos") : new JsonArray());
                return Reply.json(list);
            }
            if (path[4].equals("messages")) {
                JsonArray messages = new JsonArray();
                long since = Long.parseLong(call.query.getOrDefault("since", "0"));
                for (JsonElement message : state.array("messages")) {
                    JsonObject m = message.getAsJsonObject();
                    if (m.get("gymId").getAsString().equals(path[3]) && m.get("timestamp").getAsLong() >= since) {
                        messages.add(m);
                    }
                }
                list.add("messages", messages);
                return Reply.json(list);
            }
        }
        if (path[2].equals("devices") && path.length == 4) {
            return device(path[3], call);
        }
        return null;
    }

    private Reply checkUser(JsonObject owner, String appVersion) {
        JsonObject answer = new JsonObject();
        answer.addProperty("enabled", owner != null && owner.get("enabled").getAsBoolean());
        if (owner != null) {
            answer.addProperty("versionDeprecated", contains(owner.getAsJsonArray("deprecatedVersions"), appVersion));
            answer.addProperty("versionObsolete", contains(owner.getAsJsonArray("obsoleteVersions"), appVersion));
            answer.add("settings", owner.get("globalSettings"));
        }
        return Reply.json(answer);
    }

    private Reply gyms(String ownerId) {
        JsonArray gyms = new JsonArray();
        for (JsonElement element : state.array("gyms")) {
            JsonObject gym = element.getAsJsonObject();
            if (gym.get("ownerId").getAsString().equals(ownerId)) {
                JsonObject listed = new JsonObject();
                listed.add("id", gym.get("id"));
                listed.add("studio", gym.get("studio"));
                listed.add("locationID", gym.get("locationID"));
                gyms.add(listed);
            }
        }
        return Reply.json(gyms);
    }

    /** Registers (add) or forgets (remove) a device for a gym's push messages. */
    private Reply device(String action, Call call) {
        String gymId = call.query.get("gym_id");
        String deviceId = call.query.get("device_id");
        JsonObject answer = new JsonObject();
        if (gymId == null || deviceId == null) {
            answer.addProperty("success", false);
            return Reply.json(answer);
        }
        JsonArray devices = state.array("devices");
        for (int i = devices.size() - 1; i >= 0; i--) {
            JsonObject device = devices.get(i).getAsJsonObject();
            if (device.get("device_id").getAsString().equals(deviceId)) {
                devices.remove(i);
            }
        }
        if (action.equals("add")) {
            JsonObject device = new JsonObject();
            device.addProperty("gym_id", gymId);
            device.addProperty("device_id", deviceId);
            device.addProperty("clientidmbo", call.query.get("clientidmbo"));
            devices.add(device);
        }
        answer.addProperty("success", true);
        return Reply.json(answer);
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        JsonArray answer = new JsonArray();
        answer.add(error);
        return answer;
    }
}
