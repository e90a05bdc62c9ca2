// Stand-in back end (not the real product): the SOAP calls of the member's own screens (my classes, my
// account): the member's visits from the shared Schedule, their pricing options, programs and balance.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountSoap {

    private AccountSoap() {
    }

    static void register(State state, Map<String, Soap.Action> actions) {
        Schedule schedule = new Schedule(state);
        actions.put("GetClientSchedule", request -> visits(state, schedule, request, false, true));
        actions.put("GetClientVisits", request -> visits(state, schedule, request, "true".equals(request.text("UnpaidsOnly")), false));
        actions.put("GetPrograms", request -> {
            StringBuilder programs = new StringBuilder("<Programs>");
            for (JsonElement element : state.array("programs")) {
                JsonObject program = element.getAsJsonObject();
                if (program.get("siteId").getAsString().equals(request.siteId())) {
                    programs.append(program(program));
                }
            }
            return programs.append("</Programs>").toString();
        });
        actions.put("GetClientServices", request -> {
            JsonObject user = client(state, request.text("ClientID"));
            LocalDateTime from = date(request.text("StartDate"), LocalDateTime.MIN);
            LocalDateTime to = date(request.text("EndDate"), LocalDateTime.MAX);
            List<String> ints = request.texts("int");
            List<String> programIds = ints.subList(1, ints.size()); // the first is the credentials' site id
            boolean activeOnly = "true".equals(request.text("ShowActiveOnly"));
            StringBuilder services = new StringBuilder("<ClientServices>");
            for (JsonElement element : state.array("clientServices")) {
                JsonObject service = element.getAsJsonObject();
                JsonObject program = state.find("programs", "id", service.get("programId").getAsInt());
                LocalDateTime active = LocalDateTime.parse(service.get("activeDate").getAsString());
                LocalDateTime expires = LocalDateTime.parse(service.get("expirationDate").getAsString());
                boolean current = !active.isAfter(LocalDateTime.now()) && expires.isAfter(LocalDateTime.now())
                        && service.get("remaining").getAsInt() > 0;
                if (service.get("userId").getAsInt() != user.get("id").getAsInt()
                        || !service.get("siteId").getAsString().equals(request.siteId())
                        || (!programIds.isEmpty() && !programIds.contains(program.get("id").getAsString()))
                        || active.isAfter(to) || expires.isBefore(from) || (activeOnly && !current)) {
                    continue;
                }
                services.append("<ClientService>")
                        .append(Soap.element("ID", service.get("id").getAsString()))
                        .append(Soap.element("Name", service.get("name").getAsString()))
                        .append(Soap.element("PaymentDate", service.get("paymentDate").getAsString()))
                        .append(Soap.element("ActiveDate", service.get("activeDate").getAsString()))
                        .append(Soap.element("ExpirationDate", service.get("expirationDate").getAsString()))
                        .append(Soap.element("Current", current))
                        .append(Soap.element("Count", service.get("count").getAsInt()))
                        .append(Soap.element("Remaining", service.get("remaining").getAsInt()))
                        .append(program(program))
                        .append("</ClientService>");
            }
            return services.append("</ClientServices>").toString();
        });
        actions.put("GetClientAccountBalances", request -> {
            StringBuilder clients = new StringBuilder("<Clients>");
            for (String id : request.texts("string")) {
                JsonObject client = client(state, id).getAsJsonObject("client");
                clients.append("<Client>")
                        .append(Soap.element("ID", id))
                        .append(Soap.element("FirstName", StudioSoap.text(client, "FirstName")))
                        .append(Soap.element("LastName", StudioSoap.text(client, "LastName")))
                        .append(Soap.element("AccountBalance", StudioSoap.text(client, "AccountBalance")))
                        .append("</Client>");
            }
            return clients.append("</Clients>").toString();
        });
    }

    /** The member whose client record has that id. */
    static JsonObject client(State state, String clientId) {
        for (JsonElement element : state.array("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.has("client") && user.getAsJsonObject("client").get("ID").getAsString().equals(clientId)) {
                return user;
            }
        }
        throw new Soap.Failure("InvalidParameters", 9999, "Unknown client " + clientId);
    }

    /**
     * The member's visits at the request's site whose class starts between StartDate and EndDate (the end of
     * the start day when no end is given): the bookings the Schedule keeps, and the seed's past visits
     * ("pastVisits", a number of days ago); the client schedule also holds the member's booked appointments.
     */
    private static String visits(State state, Schedule schedule, Soap.Request request, boolean unpaidOnly, boolean appointments) {
        JsonObject user = client(state, request.text("ClientID"));
        LocalDateTime from = date(request.text("StartDate"), LocalDateTime.MIN);
        LocalDateTime to = request.text("EndDate") == null
                ? from.toLocalDate().plusDays(1).atStartOfDay() : date(request.text("EndDate"), LocalDateTime.MAX);
        List<JsonObject> visits = new ArrayList<>(schedule.visitsOfUser(user.get("id").getAsInt()));
        for (JsonElement element : state.array("pastVisits")) {
            JsonObject past = element.getAsJsonObject().deepCopy();
            if (past.get("userId").getAsInt() == user.get("id").getAsInt()) {
                past.addProperty("classId", Schedule.classId(past.get("scheduleId").getAsInt(),
                        LocalDate.now().minusDays(past.get("daysAgo").getAsInt())));
                visits.add(past);
            }
        }
        StringBuilder xml = new StringBuilder("<Visits>");
        for (JsonObject visit : visits) {
            JsonObject classInstance = schedule.classById(visit.get("classId").getAsLong());
            LocalDateTime start = classInstance == null ? null : LocalDateTime.parse(classInstance.get("start").getAsString());
            if (start == null || !classInstance.get("siteId").getAsString().equals(request.siteId())
                    || start.isBefore(from) || start.isAfter(to)
                    || (unpaidOnly && !(visit.has("unpaid") && visit.get("unpaid").getAsBoolean()))) {
                continue;
            }
            JsonObject staff = classInstance.getAsJsonObject("staff");
            JsonObject location = classInstance.getAsJsonObject("location");
            xml.append("<Visit>")
                    .append(Soap.element("ID", visit.get("id").getAsString()))
                    .append(Soap.element("ClassID", visit.get("classId").getAsString()))
                    .append(Soap.element("Name", classInstance.getAsJsonObject("description").get("name").getAsString()))
                    .append(Soap.element("StartDateTime", classInstance.get("start").getAsString()))
                    .append(Soap.element("EndDateTime", classInstance.get("end").getAsString()))
                    .append(Soap.element("SignedIn", visit.get("signedIn").getAsBoolean()))
                    .append(Soap.element("LateCancelled", visit.get("lateCancelled").getAsBoolean()))
                    .append(Soap.element("VisitTimeTBD", false))
                    .append("<Staff>").append(Soap.element("ID", staff.get("id").getAsString()))
                    .append(Soap.element("Name", staff.get("name").getAsString()))
                    .append(Soap.element("ImageUrl", StudioSoap.text(staff, "imageUrl"))).append("</Staff>")
                    .append("<Location>").append(Soap.element("ID", location.get("id").getAsString()))
                    .append(Soap.element("Name", location.get("name").getAsString())).append("</Location>")
                    .append("</Visit>");
        }
        for (JsonElement element : state.array("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            LocalDateTime start = LocalDateTime.parse(appointment.get("start").getAsString());
            if (appointments && appointment.has("clientId") && appointment.get("status").getAsString().equals("Booked")
                    && appointment.get("clientId").getAsString().equals(request.text("ClientID"))
                    && appointment.get("siteId").getAsString().equals(request.siteId()) && !start.isBefore(from) && !start.isAfter(to)) {
                xml.append(AppointmentSoap.visitXml(state, appointment));
            }
        }
        return xml.append("</Visits>").toString();
    }

    private static String program(JsonObject program) {
        return "<Program>" + Soap.element("ID", program.get("id").getAsString())
                + Soap.element("Name", program.get("name").getAsString())
                + Soap.element("ScheduleType", program.get("scheduleType").getAsString()) + "</Program>";
    }

    private static LocalDateTime date(String text, LocalDateTime none) {
        return text == null || text.isEmpty() ? none : LocalDateTime.parse(text, Schedule.DATE_TIME);
    }
}
