// Stand-in back end (not the real product): the SOAP calls of the class schedule and booking: the classes
// and class schedules of the shared Schedule, bookings of several classes, check-in and the instructors.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ScheduleSoap {

    private ScheduleSoap() {
    }

    static void register(State state, Map<String, Soap.Action> actions) {
        Schedule schedule = new Schedule(state);
        actions.put("GetStaff", request -> {
            StringBuilder xml = new StringBuilder("<StaffMembers>");
            for (JsonElement element : state.array("staff")) {
                JsonObject staff = element.getAsJsonObject();
                if (state.find("classSchedules", "staffId", staff.get("id").getAsInt()) != null) {
                    xml.append(staff(staff));
                }
            }
            return xml.append("</StaffMembers>").toString();
        });
        actions.put("GetClasses", request -> {
            JsonObject user = client(state, request.text("ClientID"));
            List<String> ints = request.texts("int");
            List<String> descriptionIds = ints.subList(1, ints.size()); // the first is the credentials' site id
            LocalDateTime from = LocalDateTime.parse(request.text("StartDateTime"));
            LocalDateTime to = LocalDateTime.parse(request.text("EndDateTime"));
            StringBuilder xml = new StringBuilder("<Classes>");
            for (JsonObject cls : schedule.classes(request.siteId(), from.toLocalDate(), to.toLocalDate())) {
                if (descriptionIds.isEmpty() || descriptionIds.contains(cls.getAsJsonObject("description").get("id").getAsString())) {
                    xml.append(classXml(state, schedule, user, cls, ""));
                }
            }
            return xml.append("</Classes>").toString();
        });
        actions.put("GetClassSchedules", request -> {
            List<String> ints = request.texts("int");
            LocalDate from = LocalDateTime.parse(request.text("StartDate")).toLocalDate();
            LocalDate to = request.text("EndDate") == null ? from.plusYears(1) : LocalDateTime.parse(request.text("EndDate")).toLocalDate();
            StringBuilder xml = new StringBuilder("<ClassSchedules>");
            for (String id : ints.subList(1, ints.size())) {
                JsonObject template = state.find("classSchedules", "id", id);
                List<JsonObject> days = template == null ? new ArrayList<>() : schedule.classes(request.siteId(), from, from.plusDays(6));
                days.removeIf(cls -> cls.get("classScheduleId").getAsInt() != template.get("id").getAsInt());
                if (days.isEmpty()) {
                    continue;
                }
                JsonObject cls = days.get(0);
                xml.append("<ClassSchedule>").append(Soap.element("ID", id))
                        .append(description(cls)).append(location(cls)).append(staff(cls.getAsJsonObject("staff")))
                        .append(Soap.element("StartTime", cls.get("start").getAsString()))
                        .append(Soap.element("EndTime", cls.get("end").getAsString()))
                        .append(Soap.element("StartDate", Schedule.DATE_TIME.format(from.atStartOfDay())))
                        .append(Soap.element("EndDate", Schedule.DATE_TIME.format(to.atStartOfDay())));
                for (DayOfWeek day : DayOfWeek.values()) {
                    boolean runs = false;
                    for (JsonElement weekday : template.getAsJsonArray("days")) {
                        runs |= weekday.getAsInt() == day.getValue();
                    }
                    xml.append(Soap.element("Day" + day.getDisplayName(TextStyle.FULL, Locale.US), runs));
                }
                xml.append("</ClassSchedule>");
            }
            return xml.append("</ClassSchedules>").toString();
        });
        actions.put("AddClientsToClasses", request -> {
            JsonObject user = client(state, request.texts("string").isEmpty() ? null : request.texts("string").get(0));
            if (user == null) {
                throw new Soap.Failure("InvalidParameters", 9999, "No client given.");
            }
            boolean waitlist = "true".equals(request.text("Waitlist"));
            List<String> ints = request.texts("int");
            StringBuilder xml = new StringBuilder("<Classes>");
            List<String> refusals = new ArrayList<>();
            for (String id : ints.subList(1, ints.size())) {
                JsonObject cls = schedule.classById(Long.parseLong(id));
                int status = cls == null ? 9 : ScheduleApi.status(state, schedule, user, cls);
                int userId = user.get("id").getAsInt();
                String message = "";
                if (waitlist ? status == 6 : status == 1) {
                    if (waitlist) {
                        schedule.addToWaitlist(userId, cls.get("id").getAsLong());
                    } else {
                        schedule.book(userId, cls.get("id").getAsLong());
                    }
                } else {
                    message = "<Messages>" + Soap.element("string", ScheduleApi.refusal(status)) + "</Messages>";
                    refusals.add(ScheduleApi.refusal(status));
                }
                if (cls != null) {
                    xml.append(classXml(state, schedule, user, schedule.classById(cls.get("id").getAsLong()), message));
                }
            }
            if (refusals.size() == ints.size() - 1) {
                throw new Soap.Failure("FailedAction", 102, String.join(" ", refusals));
            }
            return xml.append("</Classes>").toString();
        });
        actions.put("UpdateClientVisits", request -> {
            StringBuilder xml = new StringBuilder("<Visits>");
            String id = request.text("ID");
            JsonObject visit = state.find("visits", "id", id);
            JsonObject cls = visit == null ? null : schedule.classById(visit.get("classId").getAsLong());
            if (cls == null) {
                throw new Soap.Failure("InvalidParameters", 9999, "No such visit " + id);
            }
            visit.addProperty("signedIn", "true".equals(request.text("SignedIn")));
            return xml.append("<Visit>").append(Soap.element("ID", id))
                    .append(Soap.element("Name", cls.getAsJsonObject("description").get("name").getAsString()))
                    .append(Soap.element("StartDateTime", cls.get("start").getAsString()))
                    .append(Soap.element("SignedIn", visit.get("signedIn").getAsBoolean()))
                    .append("</Visit></Visits>").toString();
        });
    }

    /** The member with that client id, or null. */
    private static JsonObject client(State state, String clientId) {
        for (JsonElement element : state.array("users")) {
            JsonObject user = element.getAsJsonObject();
            if (clientId != null && user.has("client") && user.getAsJsonObject("client").get("ID").getAsString().equals(clientId)) {
                return user;
            }
        }
        return null;
    }

    private static String classXml(State state, Schedule schedule, JsonObject user, JsonObject cls, String messages) {
        int status = ScheduleApi.status(state, schedule, user, cls);
        String classState = status == 2 || status == 14 ? "RESERVED" : status == 13 || status == 6 || status == 17
                ? "HAS_WAITLIST" : status == 5 ? "FULL" : status == 9 ? "NOT_AVAILABLE" : "AVAILABLE";
        StringBuilder xml = new StringBuilder("<Class>")
                .append(Soap.element("ID", cls.get("id").getAsString()))
                .append(Soap.element("ClassScheduleID", cls.get("classScheduleId").getAsString()))
                .append(Soap.element("StartDateTime", cls.get("start").getAsString()))
                .append(Soap.element("EndDateTime", cls.get("end").getAsString()))
                .append(Soap.element("ClassState", classState))
                .append(Soap.element("WebCapacity", cls.get("capacity").getAsString()))
                .append(Soap.element("WebBooked", cls.get("booked").getAsString()))
                .append(staff(cls.getAsJsonObject("staff"))).append(location(cls)).append(description(cls));
        JsonObject entry = user == null ? null : schedule.waitlistEntry(user.get("id").getAsInt(), cls.get("id").getAsLong());
        if (entry != null) {
            xml.append("<WaitlistEntry>").append(Soap.element("ID", entry.get("id").getAsString()))
                    .append(Soap.element("Position", entry.get("position").getAsString())).append("</WaitlistEntry>");
        }
        JsonObject visit = user == null ? null : schedule.visit(user.get("id").getAsInt(), cls.get("id").getAsLong());
        if (visit != null) {
            xml.append("<Visits><Visit>").append(Soap.element("ID", visit.get("id").getAsString()))
                    .append(Soap.element("SignedIn", visit.get("signedIn").getAsBoolean())).append("</Visit></Visits>");
        }
        return xml.append(messages).append("</Class>").toString();
    }

    private static String staff(JsonObject staff) {
        return "<Staff>" + Soap.element("ID", staff.get("id").getAsString()) + Soap.element("Name", staff.get("name").getAsString())
                + Soap.element("ImageUrl", StudioSoap.text(staff, "imageUrl")) + Soap.element("Bio", StudioSoap.text(staff, "bio"))
                + Soap.element("Male", StudioSoap.text(staff, "male")) + "</Staff>";
    }

    private static String location(JsonObject cls) {
        JsonObject location = cls.getAsJsonObject("location");
        return "<Location>" + Soap.element("ID", location.get("id").getAsString())
                + Soap.element("Name", location.get("name").getAsString()) + "</Location>";
    }

    private static String description(JsonObject cls) {
        JsonObject description = cls.getAsJsonObject("description");
        return "<ClassDescription>" + Soap.element("ID", description.get("id").getAsString())
                + Soap.element("Name", description.get("name").getAsString())
                + Soap.element("Description", description.get("description").getAsString()) + "</ClassDescription>";
    }
}
