// Stand-in back end (not the real product): the studios' classes, computed day by day from the weekly
// timetable in seed.json, with the members' bookings (visits) and waitlist entries kept in the state.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class Schedule {

    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final State state;

    public Schedule(State state) {
        this.state = state;
    }

    /** A class's id: its timetable entry and its day. */
    static long classId(int scheduleId, LocalDate date) {
        return scheduleId * 100_000L + date.toEpochDay();
    }

    /** The site's classes that start on the days from..to (both included), in start order. */
    public List<JsonObject> classes(String siteId, LocalDate from, LocalDate to) {
        List<JsonObject> classes = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (JsonElement element : state.array("classSchedules")) {
                JsonObject template = element.getAsJsonObject();
                if ((siteId == null || template.get("siteId").getAsString().equals(siteId))
                        && runsOn(template, day)) {
                    classes.add(instance(template, day));
                }
            }
        }
        classes.sort((a, b) -> a.get("start").getAsString().compareTo(b.get("start").getAsString()));
        return classes;
    }

    /** The class with that id, or null. */
    public JsonObject classById(long id) {
        JsonObject template = state.find("classSchedules", "id", id / 100_000L);
        LocalDate day = LocalDate.ofEpochDay(id % 100_000L);
        return template == null || !runsOn(template, day) ? null : instance(template, day);
    }

    private static boolean runsOn(JsonObject template, LocalDate day) {
        for (JsonElement weekday : template.getAsJsonArray("days")) {
            if (weekday.getAsInt() == day.getDayOfWeek().getValue()) {
                return true;
            }
        }
        return false;
    }

    private JsonObject instance(JsonObject template, LocalDate day) {
        int scheduleId = template.get("id").getAsInt();
        LocalDateTime start = day.atTime(LocalTime.parse(template.get("startTime").getAsString()));
        LocalDateTime end = day.atTime(LocalTime.parse(template.get("endTime").getAsString()));
        JsonObject instance = new JsonObject();
        instance.addProperty("id", classId(scheduleId, day));
        instance.addProperty("classScheduleId", scheduleId);
        instance.add("siteId", template.get("siteId"));
        instance.addProperty("date", day.toString());
        instance.addProperty("start", DATE_TIME.format(start));
        instance.addProperty("end", DATE_TIME.format(end));
        instance.add("capacity", template.get("capacity"));
        instance.addProperty("booked", visitsOf(instance.get("id").getAsLong()).size());
        instance.add("description", state.find("classDescriptions", "id", template.get("descriptionId").getAsInt()));
        instance.add("staff", state.find("staff", "id", template.get("staffId").getAsInt()));
        JsonObject site = state.find("sites", "siteId", template.get("siteId").getAsString());
        for (JsonElement location : site.getAsJsonArray("locations")) {
            if (location.getAsJsonObject().get("id").getAsInt() == template.get("locationId").getAsInt()) {
                instance.add("location", location);
            }
        }
        return instance;
    }

    public boolean isFull(JsonObject classInstance) {
        return classInstance.get("booked").getAsInt() >= classInstance.get("capacity").getAsInt();
    }

    // region visits: {id, classId, userId, signedIn, lateCancelled, clientServiceId}
    /** The class's bookings (late-cancelled ones aside). */
    public List<JsonObject> visitsOf(long classId) {
        List<JsonObject> visits = new ArrayList<>();
        for (JsonElement visit : state.array("visits")) {
            if (visit.getAsJsonObject().get("classId").getAsLong() == classId && !visit.getAsJsonObject().get("lateCancelled").getAsBoolean()) {
                visits.add(visit.getAsJsonObject());
            }
        }
        return visits;
    }

    public List<JsonObject> visitsOfUser(int userId) {
        List<JsonObject> visits = new ArrayList<>();
        for (JsonElement visit : state.array("visits")) {
            if (visit.getAsJsonObject().get("userId").getAsInt() == userId) {
                visits.add(visit.getAsJsonObject());
            }
        }
        return visits;
    }

    /** The member's booking of the class (a late-cancelled one aside), or null. */
    public JsonObject visit(int userId, long classId) {
        for (JsonObject visit : visitsOfUser(userId)) {
            if (visit.get("classId").getAsLong() == classId && !visit.get("lateCancelled").getAsBoolean()) {
                return visit;
            }
        }
        return null;
    }

    /**
     * Books the member into the class, using a session of the pricing option that pays for it (if any); null
     * when it is full. An existing booking is returned as it is.
     */
    public JsonObject book(int userId, long classId) {
        JsonObject existing = visit(userId, classId);
        JsonObject classInstance = classById(classId);
        if (existing != null || classInstance == null) {
            return existing;
        }
        if (isFull(classInstance)) {
            return null;
        }
        JsonObject visit = new JsonObject();
        visit.addProperty("id", state.nextId());
        visit.addProperty("classId", classId);
        visit.addProperty("userId", userId);
        visit.addProperty("signedIn", false);
        visit.addProperty("lateCancelled", false);
        JsonObject pricingOption = ScheduleApi.pricingOption(state, userId, classInstance);
        if (pricingOption != null) {
            pricingOption.addProperty("remaining", pricingOption.get("remaining").getAsInt() - 1);
            visit.add("clientServiceId", pricingOption.get("id"));
        }
        state.array("visits").add(visit);
        removeFromWaitlist(userId, classId);
        return visit;
    }

    /**
     * Cancels the booking: in time, it goes and its session goes back to the pricing option; late, it stays,
     * marked late-cancelled, and the session stays used.
     */
    public boolean cancel(long visitId) {
        JsonObject visit = state.find("visits", "id", visitId);
        if (visit != null && ScheduleApi.isLate(state, classById(visit.get("classId").getAsLong()))) {
            visit.addProperty("lateCancelled", true);
            return true;
        }
        JsonObject pricingOption = visit == null || !visit.has("clientServiceId") ? null
                : state.find("clientServices", "id", visit.get("clientServiceId").getAsLong());
        if (pricingOption != null) {
            pricingOption.addProperty("remaining", pricingOption.get("remaining").getAsInt() + 1);
        }
        return state.array("visits").remove(visit);
    }
    // endregion

    // region waitlist: {id, classId, userId}
    public JsonObject addToWaitlist(int userId, long classId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", state.nextId());
        entry.addProperty("classId", classId);
        entry.addProperty("userId", userId);
        state.array("waitlist").add(entry);
        return entry;
    }

    /** The member's entry for the class with its position (1 = next), or null. */
    public JsonObject waitlistEntry(int userId, long classId) {
        int position = 0;
        for (JsonElement element : state.array("waitlist")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("classId").getAsLong() == classId) {
                position++;
                if (entry.get("userId").getAsInt() == userId) {
                    JsonObject shown = entry.deepCopy();
                    shown.addProperty("position", position);
                    return shown;
                }
            }
        }
        return null;
    }

    public boolean removeWaitlistEntry(long entryId) {
        return state.array("waitlist").remove(state.find("waitlist", "id", entryId));
    }

    private void removeFromWaitlist(int userId, long classId) {
        JsonObject entry = waitlistEntry(userId, classId);
        if (entry != null) {
            removeWaitlistEntry(entry.get("id").getAsLong());
        }
    }
    // endregion
}
