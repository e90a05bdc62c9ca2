// Stand-in back end (not the real product): the Connect REST calls of the class schedule and booking
// (rest/class, the member's visits and waitlist entries, the cancellable check, the payment status).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.List;

final class ScheduleApi implements StandInServer.Service {

    private final State state;
    private final Schedule schedule;

    ScheduleApi(State state) {
        this.state = state;
        this.schedule = new Schedule(state);
    }

    @Override
    public Reply handle(Call call) {
        String[] path = call.segments();
        boolean classCall = path.length >= 2 && path[0].equals("rest") && path[1].equalsIgnoreCase("class");
        boolean userCall = path.length >= 4 && path[0].equals("rest") && path[1].equals("user") && path[2].matches("\\d+")
                && (path[3].equals("visits") || path[3].equals("waitlist") || path[3].equals("isvisitcancellable"));
        if (!classCall && !userCall) {
            return null;
        }
        if (state.grant(call) == null) {
            return Reply.oauthError(401, "invalid_token");
        }
        JsonObject user = state.user(call);
        if (classCall) {
            return path.length == 4 && path[3].equalsIgnoreCase("PaymentStatus")
                    ? payment(user, Long.parseLong(path[2])) : classes(call, user);
        }
        if (user == null || user.get("id").getAsInt() != Integer.parseInt(path[2])) {
            return Reply.error(403, 403, "Not this member's.");
        }
        int userId = user.get("id").getAsInt();
        if (path[3].equals("isvisitcancellable") && path.length == 5) {
            JsonObject visit = ownVisit(userId, Long.parseLong(path[4]));
            JsonObject appointment = AppointmentSoap.booked(state, user, Long.parseLong(path[4]));
            JsonObject answer = new JsonObject();
            answer.addProperty("isCancellable", appointment != null ? isLate(state, appointment) ? 2 : 1
                    : visit == null ? 0 : isLate(state, schedule.classById(visit.get("classId").getAsLong())) ? 2 : 1);
            return Reply.json(answer);
        }
        if (call.method.equals("DELETE") && path.length == 5) {
            long id = Long.parseLong(path[4]);
            boolean done = path[3].equals("visits") ? ownVisit(userId, id) != null && schedule.cancel(id)
                    : ownEntry(userId, id) && schedule.removeWaitlistEntry(id);
            return done ? Reply.empty(200) : Reply.error(404, 404, "No such booking.");
        }
        if (call.method.equals("POST") && path.length == 4) {
            JsonObject cls = schedule.classById(call.json().getAsJsonObject().get("classId").getAsLong());
            if (cls == null) {
                return Reply.error(404, 404, "No such class.");
            }
            int status = status(state, schedule, user, cls);
            boolean waitlist = path[3].equals("waitlist");
            if (waitlist ? status != 6 : status != 1) {
                return Reply.error(400, status, refusal(status));
            }
            return Reply.json(waitlist ? schedule.addToWaitlist(userId, cls.get("id").getAsLong()) : schedule.book(userId, cls.get("id").getAsLong()));
        }
        return null;
    }

    /** The classes of the SiteId header's studio starting between startRange and endRange, or the one of that Id. */
    private Reply classes(Call call, JsonObject user) {
        JsonArray answer = new JsonArray();
        if (call.query.containsKey("Id")) {
            JsonObject cls = schedule.classById(Long.parseLong(call.query.get("Id")));
            if (cls != null) {
                answer.add(toJson(user, cls));
            }
            return Reply.json(answer);
        }
        LocalDateTime from = LocalDateTime.parse(call.query.get("startRange"));
        LocalDateTime to = LocalDateTime.parse(call.query.get("endRange"));
        for (JsonObject cls : schedule.classes(call.header("SiteId"), from.toLocalDate(), to.toLocalDate())) {
            LocalDateTime start = LocalDateTime.parse(cls.get("start").getAsString());
            if (!start.isBefore(from) && !start.isAfter(to)) {
                answer.add(toJson(user, cls));
            }
        }
        return Reply.json(answer);
    }

    private Reply payment(JsonObject user, long classId) {
        JsonObject cls = schedule.classById(classId);
        JsonObject answer = new JsonObject();
        answer.addProperty("prepaid", cls != null && user != null && hasPricingOption(state, user, cls));
        return Reply.json(answer);
    }

    /** A class as rest/class shows it to the member (or a guest). */
    private JsonObject toJson(JsonObject user, JsonObject cls) {
        JsonObject description = cls.getAsJsonObject("description");
        JsonObject staff = cls.getAsJsonObject("staff").deepCopy();
        staff.addProperty("gender", staff.get("male").getAsBoolean() ? "Male" : "Female");
        JsonObject location = cls.getAsJsonObject("location").deepCopy();
        location.add("siteId", cls.get("siteId"));
        JsonObject json = new JsonObject();
        json.add("id", cls.get("id"));
        json.add("name", description.get("name"));
        json.add("description", description.get("description"));
        json.add("prerequisiteNotes", description.get("prerequisiteNotes"));
        json.add("date", cls.get("date"));
        json.addProperty("startTime", cls.get("start").getAsString().substring(11));
        json.addProperty("endTime", cls.get("end").getAsString().substring(11));
        json.add("location", location);
        json.add("staff", staff);
        json.add("capacity", cls.get("capacity"));
        json.add("numberRegistered", cls.get("booked"));
        json.add("classTypeId", cls.get("classScheduleId"));
        json.add("classDescriptionId", description.get("id"));
        int status = status(state, schedule, user, cls);
        JsonObject statusJson = new JsonObject();
        statusJson.addProperty("id", status);
        statusJson.addProperty("status", refusal(status));
        json.add("status", statusJson);
        JsonArray visits = new JsonArray();
        JsonObject visit = user == null ? null : schedule.visit(user.get("id").getAsInt(), cls.get("id").getAsLong());
        if (visit != null) {
            JsonObject shown = new JsonObject();
            shown.add("id", visit.get("id"));
            shown.add("siteVisitId", visit.get("id"));
            shown.add("signedIn", visit.get("signedIn"));
            visits.add(shown);
        }
        json.add("visits", visits);
        JsonObject entry = user == null ? null : schedule.waitlistEntry(user.get("id").getAsInt(), cls.get("id").getAsLong());
        if (entry != null) {
            json.add("waitlistID", entry.get("id"));
            json.add("waitlistPosition", entry.get("position"));
        }
        return json;
    }

    /**
     * The class's booking status for the member: 2 booked (14 within the late-cancel window), 13 on the
     * waitlist, 9 started already, 6 full with room on the waitlist (5 without), 8 and 17 the same without
     * a pricing option that pays for it, 1 bookable.
     */
    static int status(State state, Schedule schedule, JsonObject user, JsonObject cls) {
        long classId = cls.get("id").getAsLong();
        Integer userId = user == null ? null : user.get("id").getAsInt();
        if (userId != null && schedule.visit(userId, classId) != null) {
            return isLate(state, cls) ? 14 : 2;
        }
        if (userId != null && schedule.waitlistEntry(userId, classId) != null) {
            return 13;
        }
        if (LocalDateTime.parse(cls.get("start").getAsString()).isBefore(LocalDateTime.now())) {
            return 9;
        }
        boolean paid = user == null || hasPricingOption(state, user, cls);
        if (schedule.isFull(cls)) {
            int waiting = 0;
            for (JsonElement entry : state.array("waitlist")) {
                waiting += entry.getAsJsonObject().get("classId").getAsLong() == classId ? 1 : 0;
            }
            return waiting >= rule(state, "waitlistSize") ? 5 : paid ? 6 : 17;
        }
        return paid ? 1 : 8;
    }

    /** Whether the member holds a current pricing option of the site's drop-in program with sessions left. */
    static boolean hasPricingOption(State state, JsonObject user, JsonObject cls) {
        return pricingOption(state, user.get("id").getAsInt(), cls) != null;
    }

    /** The member's current pricing option of the site's drop-in program with sessions left, or null. */
    static JsonObject pricingOption(State state, int userId, JsonObject cls) {
        String siteId = cls.get("siteId").getAsString();
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement element : state.array("clientServices")) {
            JsonObject service = element.getAsJsonObject();
            JsonObject program = state.find("programs", "id", service.get("programId").getAsInt());
            if (service.get("userId").getAsInt() == userId && service.get("siteId").getAsString().equals(siteId)
                    && program != null && program.get("scheduleType").getAsString().equals("DropIn")
                    && service.get("remaining").getAsInt() > 0 && LocalDateTime.parse(service.get("expirationDate").getAsString()).isAfter(now)
                    && !LocalDateTime.parse(service.get("activeDate").getAsString()).isAfter(now)) {
                return service;
            }
        }
        return null;
    }

    /** Whether a cancel now is a late one: the class (or appointment) starts within the studio's late-cancel hours. */
    static boolean isLate(State state, JsonObject cls) {
        return cls != null && LocalDateTime.parse(cls.get("start").getAsString())
                .isBefore(LocalDateTime.now().plusHours(rule(state, "lateCancelHours")));
    }

    private static int rule(State state, String name) {
        return state.object("bookingRules").get(name).getAsInt();
    }

    static String refusal(int status) {
        switch (status) {
            case 1: return "Bookable";
            case 2: case 14: return "Booked";
            case 13: return "On the waitlist";
            case 9: return "The class has started.";
            case 5: return "The class is full.";
            case 6: return "The class is full; the waitlist is open.";
            default: return "The client has no pricing option that pays for this class.";
        }
    }

    private JsonObject ownVisit(int userId, long visitId) {
        for (JsonObject visit : schedule.visitsOfUser(userId)) {
            if (visit.get("id").getAsLong() == visitId) {
                return visit;
            }
        }
        return null;
    }

    private boolean ownEntry(int userId, long entryId) {
        for (JsonElement entry : state.array("waitlist")) {
            if (entry.getAsJsonObject().get("id").getAsLong() == entryId && entry.getAsJsonObject().get("userId").getAsInt() == userId) {
                return true;
            }
        }
        return false;
    }
}
