// Stand-in back end (not the real product): the SOAP calls of appointments (bookable slots and times from
// the staff schedules in seed.json, booking and cancelling, stored) and of enrolment series.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AppointmentSoap {

    private AppointmentSoap() {
    }

    static void register(State state, Map<String, Soap.Action> actions) {
        actions.put("GetBookableItems", request -> {
            LocalDate from = LocalDateTime.parse(request.text("StartDate")).toLocalDate();
            LocalDate to = LocalDateTime.parse(request.text("EndDate")).toLocalDate();
            StringBuilder xml = new StringBuilder("<ScheduleItems>");
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                for (JsonObject stretch : stretches(state, request.siteId(), null, day)) {
                    for (JsonElement typeId : stretch.getAsJsonArray("sessionTypeIds")) {
                        JsonObject type = state.find("sessionTypes", "id", typeId.getAsInt());
                        LocalDateTime end = day.atTime(LocalTime.parse(stretch.get("endTime").getAsString()));
                        xml.append("<ScheduleItem>").append(sessionType(type)).append(staff(state, stretch))
                                .append(location(state, stretch))
                                .append(Soap.element("StartDateTime", Schedule.DATE_TIME.format(
                                        day.atTime(LocalTime.parse(stretch.get("startTime").getAsString())))))
                                .append(Soap.element("EndDateTime", Schedule.DATE_TIME.format(end)))
                                .append(Soap.element("BookableEndDateTime", Schedule.DATE_TIME.format(
                                        end.minusMinutes(type.get("defaultTimeLength").getAsInt()))))
                                .append("</ScheduleItem>");
                    }
                }
            }
            return xml.append("</ScheduleItems>").toString();
        });
        actions.put("GetActiveSessionTimes", request -> {
            JsonObject type = sessionType(state, request);
            LocalDateTime from = LocalDateTime.parse(request.text("StartDateTime"));
            LocalDateTime to = LocalDateTime.parse(request.text("EndDateTime"));
            List<String> starts = new ArrayList<>();
            StringBuilder xml = new StringBuilder("<Times>");
            for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
                for (JsonObject stretch : stretches(state, request.siteId(), type, day)) {
                    for (LocalDateTime start : freeTimes(state, stretch, type, day)) {
                        String text = Schedule.DATE_TIME.format(start);
                        if (!start.isBefore(from) && !start.isAfter(to) && !starts.contains(text)) {
                            starts.add(text);
                            xml.append("<Time>").append(Soap.element("StartDateTime", text))
                                    .append(Soap.element("EndDateTime", Schedule.DATE_TIME.format(end(type, start))))
                                    .append("</Time>");
                        }
                    }
                }
            }
            return xml.append("</Times>").toString();
        });
        actions.put("GetResources", request -> {
            JsonObject type = sessionType(state, request);
            LocalDateTime from = LocalDateTime.parse(request.text("StartDateTime"));
            LocalDateTime to = LocalDateTime.parse(request.text("EndDateTime"));
            StringBuilder xml = new StringBuilder("<Resources>");
            for (JsonElement element : state.array("resources")) {
                JsonObject resource = element.getAsJsonObject();
                if (resource.get("siteId").getAsString().equals(request.siteId()) && contains(resource, "sessionTypeIds", type)
                        && busy(state, "resourceId", resource.get("id").getAsInt(), from, to) == null) {
                    xml.append("<Resource>").append(Soap.element("ID", resource.get("id").getAsString()))
                            .append(Soap.element("Name", resource.get("name").getAsString())).append("</Resource>");
                }
            }
            return xml.append("</Resources>").toString();
        });
        actions.put("AddOrUpdateAppointments", request -> {
            Soap.Request given = request.child("Appointment");
            JsonObject appointment = "Update".equals(request.text("UpdateAction"))
                    ? cancel(state, given) : book(state, request.siteId(), given);
            return "<Appointments>" + appointmentXml(state, appointment) + "</Appointments>";
        });
        actions.put("GetEnrollments", request -> {
            LocalDate from = LocalDateTime.parse(request.text("StartDate")).toLocalDate();
            LocalDate to = LocalDateTime.parse(request.text("EndDate")).toLocalDate();
            StringBuilder xml = new StringBuilder("<Enrollments>");
            for (JsonElement element : state.array("enrollmentSeries")) {
                JsonObject series = element.getAsJsonObject();
                if (series.get("siteId").getAsString().equals(request.siteId())
                        && !date(series, "startInDays").isAfter(to) && !date(series, "endInDays").isBefore(from)) {
                    xml.append(seriesXml(state, series));
                }
            }
            return xml.append("</Enrollments>").toString();
        });
        actions.put("AddClientsToEnrollments", request -> {
            String clientId = request.child("ClientIDs") == null ? null : request.child("ClientIDs").text("string");
            if (client(state, clientId) == null) {
                throw new Soap.Failure("InvalidParameters", 9999, "No client given.");
            }
            StringBuilder xml = new StringBuilder("<Enrollments>");
            for (String id : request.child("ClassScheduleIDs").texts("int")) {
                JsonObject series = state.find("enrollmentSeries", "id", id);
                if (series == null || !series.get("siteId").getAsString().equals(request.siteId())) {
                    throw new Soap.Failure("InvalidParameters", 9999, "No enrollment " + id + ".");
                }
                for (JsonElement enrollment : state.array("enrollments")) {
                    JsonObject stored = enrollment.getAsJsonObject();
                    if (stored.get("clientId").getAsString().equals(clientId) && stored.get("seriesId").getAsString().equals(id)) {
                        throw new Soap.Failure("FailedAction", 602, "The client is already enrolled in "
                                + series.get("name").getAsString() + ".");
                    }
                }
                JsonObject enrollment = new JsonObject();
                enrollment.addProperty("id", state.nextId());
                enrollment.addProperty("clientId", clientId);
                enrollment.addProperty("seriesId", series.get("id").getAsInt());
                enrollment.addProperty("from", request.text("EnrollDateForward"));
                state.array("enrollments").add(enrollment);
                xml.append("<Enrollment>").append(Soap.element("ClassScheduleID", id))
                        .append(Soap.element("Action", "Added")).append("</Enrollment>");
            }
            return xml.append("</Enrollments>").toString();
        });
    }

    // region appointments: {id, clientId, siteId, locationId, staffId, sessionTypeId, resourceId, start, end, notes, status}
    private static JsonObject book(State state, String siteId, Soap.Request given) {
        String clientId = given.child("Client") == null ? null : given.child("Client").text("ID");
        if (client(state, clientId) == null) {
            throw new Soap.Failure("InvalidParameters", 9999, "No client given.");
        }
        JsonObject type = state.find("sessionTypes", "id", given.child("SessionType").text("ID"));
        String staffId = given.child("Staff").text("ID");
        LocalDateTime start = LocalDateTime.parse(given.text("StartDateTime"));
        boolean free = false;
        for (JsonObject stretch : stretches(state, siteId, type, start.toLocalDate())) {
            free |= stretch.get("staffId").getAsString().equals(staffId)
                    && freeTimes(state, stretch, type, start.toLocalDate()).contains(start);
        }
        if (type == null || !free) {
            throw new Soap.Failure("FailedAction", 601, "This time is not available.");
        }
        JsonObject appointment = new JsonObject();
        appointment.addProperty("id", state.nextId());
        appointment.addProperty("clientId", clientId);
        appointment.addProperty("siteId", siteId);
        appointment.addProperty("locationId", given.child("Location").integer("ID"));
        appointment.addProperty("staffId", Integer.valueOf(staffId));
        appointment.addProperty("sessionTypeId", type.get("id").getAsInt());
        if (given.child("Resource") != null) {
            appointment.addProperty("resourceId", given.child("Resource").integer("ID"));
        }
        appointment.addProperty("start", Schedule.DATE_TIME.format(start));
        appointment.addProperty("end", Schedule.DATE_TIME.format(end(type, start)));
        appointment.addProperty("notes", given.text("Notes"));
        appointment.addProperty("status", "Booked");
        state.array("appointments").add(appointment);
        return appointment;
    }

    private static JsonObject cancel(State state, Soap.Request given) {
        JsonObject appointment = state.find("appointments", "id", given.text("ID"));
        if (appointment == null || !appointment.get("status").getAsString().equals("Booked")) {
            throw new Soap.Failure("InvalidParameters", 9999, "No booked appointment " + given.text("ID") + ".");
        }
        boolean late = ScheduleApi.isLate(state, appointment);
        if (late && !"latecancel".equals(given.text("Execute"))) {
            throw new Soap.Failure("FailedAction", 603, "Cancelling now is a late cancel.");
        }
        appointment.addProperty("status", late ? "LateCancelled" : "Cancelled");
        return appointment;
    }

    /** The member's booked appointment of that id, or null. */
    static JsonObject booked(State state, JsonObject user, long id) {
        JsonObject appointment = state.find("appointments", "id", id);
        return appointment != null && appointment.get("status").getAsString().equals("Booked")
                && appointment.get("clientId").getAsString().equals(user.getAsJsonObject("client").get("ID").getAsString())
                ? appointment : null;
    }

    /** The booked appointment whose property has that value and that overlaps from..to, or null. */
    private static JsonObject busy(State state, String property, int value, LocalDateTime from, LocalDateTime to) {
        for (JsonElement element : state.array("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            if (appointment.get("status").getAsString().equals("Booked") && appointment.has(property)
                    && appointment.get(property).getAsInt() == value
                    && LocalDateTime.parse(appointment.get("start").getAsString()).isBefore(to)
                    && LocalDateTime.parse(appointment.get("end").getAsString()).isAfter(from)) {
                return appointment;
            }
        }
        return null;
    }

    private static String appointmentXml(State state, JsonObject appointment) {
        JsonObject type = state.find("sessionTypes", "id", appointment.get("sessionTypeId").getAsInt());
        return "<Appointment>" + Soap.element("ID", appointment.get("id").getAsString())
                + Soap.element("Status", appointment.get("status").getAsString())
                + Soap.element("StartDateTime", appointment.get("start").getAsString())
                + Soap.element("EndDateTime", appointment.get("end").getAsString())
                + Soap.element("Notes", StudioSoap.text(appointment, "notes"))
                + staff(state, appointment) + location(state, appointment) + sessionType(type) + "</Appointment>";
    }

    /** The booked appointment as a visit of the member's client schedule. */
    static String visitXml(State state, JsonObject appointment) {
        return "<Visit>" + Soap.element("ID", appointment.get("id").getAsString())
                + Soap.element("AppointmentID", appointment.get("id").getAsString())
                + Soap.element("Name", state.find("sessionTypes", "id", appointment.get("sessionTypeId").getAsInt()).get("name").getAsString())
                + Soap.element("StartDateTime", appointment.get("start").getAsString())
                + Soap.element("EndDateTime", appointment.get("end").getAsString())
                + Soap.element("SignedIn", false) + Soap.element("LateCancelled", false)
                + staff(state, appointment) + location(state, appointment) + "</Visit>";
    }
    // endregion

    /** The site's staff schedules that run on the day (and offer the session type, when one is given). */
    private static List<JsonObject> stretches(State state, String siteId, JsonObject type, LocalDate day) {
        List<JsonObject> stretches = new ArrayList<>();
        for (JsonElement element : state.array("staffSchedules")) {
            JsonObject stretch = element.getAsJsonObject();
            if (stretch.get("siteId").getAsString().equals(siteId) && contains(stretch, "days", day.getDayOfWeek().getValue())
                    && (type == null || contains(stretch, "sessionTypeIds", type))) {
                stretches.add(stretch);
            }
        }
        return stretches;
    }

    /** The starts, one session length apart, that are still ahead and where the staff member has no appointment. */
    private static List<LocalDateTime> freeTimes(State state, JsonObject stretch, JsonObject type, LocalDate day) {
        List<LocalDateTime> times = new ArrayList<>();
        LocalDateTime close = day.atTime(LocalTime.parse(stretch.get("endTime").getAsString()));
        for (LocalDateTime start = day.atTime(LocalTime.parse(stretch.get("startTime").getAsString()));
             !end(type, start).isAfter(close); start = end(type, start)) {
            if (start.isAfter(LocalDateTime.now())
                    && busy(state, "staffId", stretch.get("staffId").getAsInt(), start, end(type, start)) == null) {
                times.add(start);
            }
        }
        return times;
    }

    private static LocalDateTime end(JsonObject type, LocalDateTime start) {
        return start.plusMinutes(type.get("defaultTimeLength").getAsInt());
    }

    /** The session type the request names (after the credentials' site id). */
    private static JsonObject sessionType(State state, Soap.Request request) {
        JsonObject type = request.child("SessionTypeIDs") == null ? null
                : state.find("sessionTypes", "id", request.child("SessionTypeIDs").text("int"));
        if (type == null) {
            throw new Soap.Failure("InvalidParameters", 9999, "No session type given.");
        }
        return type;
    }

    private static boolean contains(JsonObject object, String array, Object value) {
        Object id = value instanceof JsonObject ? ((JsonObject) value).get("id").getAsInt() : value;
        for (JsonElement element : object.getAsJsonArray(array)) {
            if (element.getAsInt() == (int) id) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject client(State state, String clientId) {
        for (JsonElement element : state.array("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.has("client") && user.getAsJsonObject("client").get("ID").getAsString().equals(clientId)) {
                return user;
            }
        }
        return null;
    }

    private static String sessionType(JsonObject type) {
        return "<SessionType>" + Soap.element("ID", type.get("id").getAsString())
                + Soap.element("Name", type.get("name").getAsString())
                + Soap.element("ProgramID", type.get("programId").getAsString())
                + Soap.element("DefaultTimeLength", type.get("defaultTimeLength").getAsString()) + "</SessionType>";
    }

    private static String staff(State state, JsonObject owner) {
        JsonObject staff = state.find("staff", "id", owner.get("staffId").getAsInt());
        return "<Staff>" + Soap.element("ID", staff.get("id").getAsString())
                + Soap.element("Name", staff.get("name").getAsString()) + "</Staff>";
    }

    private static String location(State state, JsonObject owner) {
        JsonObject site = state.find("sites", "siteId", owner.get("siteId").getAsString());
        for (JsonElement element : site.getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            if (location.get("id").getAsInt() == owner.get("locationId").getAsInt()) {
                return "<Location>" + Soap.element("ID", location.get("id").getAsString())
                        + Soap.element("Name", location.get("name").getAsString())
                        + Soap.element("SiteID", site.get("siteId").getAsString()) + "</Location>";
            }
        }
        return "";
    }

    // region enrolment series: {id, siteId, locationId, staffId, name, days, startTime, endTime, startInDays, endInDays}
    private static LocalDate date(JsonObject series, String offset) {
        return LocalDate.now().plusDays(series.get(offset).getAsInt());
    }

    private static String seriesXml(State state, JsonObject series) {
        LocalDate start = date(series, "startInDays");
        StringBuilder xml = new StringBuilder("<ClassSchedule>").append(Soap.element("ID", series.get("id").getAsString()))
                .append("<ClassDescription>").append(Soap.element("ID", series.get("id").getAsString()))
                .append(Soap.element("Name", series.get("name").getAsString())).append("</ClassDescription>")
                .append(location(state, series)).append(staff(state, series))
                .append(Soap.element("StartTime", Schedule.DATE_TIME.format(start.atTime(LocalTime.parse(series.get("startTime").getAsString())))))
                .append(Soap.element("EndTime", Schedule.DATE_TIME.format(start.atTime(LocalTime.parse(series.get("endTime").getAsString())))))
                .append(Soap.element("StartDate", Schedule.DATE_TIME.format(start.atStartOfDay())))
                .append(Soap.element("EndDate", Schedule.DATE_TIME.format(date(series, "endInDays").atStartOfDay())));
        for (DayOfWeek day : DayOfWeek.values()) {
            xml.append(Soap.element("Day" + day.getDisplayName(TextStyle.FULL, Locale.US), contains(series, "days", day.getValue())));
        }
        return xml.append("</ClassSchedule>").toString();
    }
    // endregion
}
