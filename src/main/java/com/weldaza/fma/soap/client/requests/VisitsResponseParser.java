/*
 * Turns a SOAP result that lists visits into a GetVisitsResponse or a subclass of it. The caller
 * supplies the root tag and a factory for the empty response; parse fills that response with the
 * status and one Visit per Visit node, built by readVisit. readVisit builds Staff and Location by
 * way of small JSON objects that Gson converts.
 */
package com.weldaza.fma.soap.client.requests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Visit;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a SOAP result that lists visits:
 * {@code <Status/><ErrorCode/><Message/><Visits><Visit>...</Visit></Visits>}, each visit with ID, ClassID,
 * AppointmentID, Name, StartDateTime, EndDateTime, SignedIn, LateCancelled, VisitTimeTBD, Staff (ID, Name,
 * ImageUrl) and Location (ID, Name).
 */
public class VisitsResponseParser<R extends GetVisitsResponse> extends ResponseParser<R> {

    /** Makes the empty response that the parser fills. */
    public interface Factory<R> {
        R create();
    }

    /**
     * Gson instances can be shared between threads, so one static instance serves every parse.
     */
    private static final Gson GSON = new Gson();

    private final String rootTag;
    private final Factory<R> factory;

    public VisitsResponseParser(String rootTag, Factory<R> factory) {
        this.rootTag = rootTag;
        this.factory = factory;
    }

    @Override
    public String getRootTag() {
        return rootTag;
    }

    @Override
    public R parse(XmlNode result) {
        R response = readStatus(result, factory.create());
        List<Visit> visits = new ArrayList<>();
        XmlNode list = result.child("Visits");
        if (list != null) {
            for (XmlNode node : list.children("Visit")) {
                visits.add(readVisit(node));
            }
        }
        response.setVisits(visits);
        return response;
    }

    public static Visit readVisit(XmlNode node) {
        Visit visit = new Visit();
        String id = node.text("ID");
        // A missing ID becomes 0; ClassID and AppointmentID are passed on as node.integer returns
        // them, so a visit may carry either, both or neither.
        visit.setId(id == null ? 0 : Long.parseLong(id));
        visit.setClassID(node.integer("ClassID"));
        visit.setAppointmentID(node.integer("AppointmentID"));
        visit.setName(node.text("Name"));
        visit.setStartDateTime(node.date("StartDateTime"));
        visit.setEndDateTime(node.date("EndDateTime"));
        // Absent SignedIn and LateCancelled stay null, keeping unknown apart from false;
        // VisitTimeTBD has no such check and gets whatever node.bool returns.
        visit.setSignedIn(node.text("SignedIn") == null ? null : node.bool("SignedIn"));
        visit.setLateCancelled(node.text("LateCancelled") == null ? null : node.bool("LateCancelled"));
        visit.setVisitTimeTBD(node.bool("VisitTimeTBD"));

        XmlNode staff = node.child("Staff");
        if (staff != null) {
            // Gson maps the properties id, name and imageUrl onto Staff; the staff ID is parsed as
            // a long and is 0 when missing.
            JsonObject json = new JsonObject();
            json.addProperty("id", staff.text("ID") == null ? 0 : Long.parseLong(staff.text("ID")));
            json.addProperty("name", staff.text("Name"));
            json.addProperty("imageUrl", staff.text("ImageUrl"));
            visit.setStaff(GSON.fromJson(json, Staff.class));
        }
        XmlNode location = node.child("Location");
        if (location != null) {
            JsonObject json = new JsonObject();
            // A null from location.integer is stored by addProperty as a JSON null.
            json.addProperty("id", location.integer("ID"));
            json.addProperty("name", location.text("Name"));
            visit.setLocation(GSON.fromJson(json, Location.class));
        }
        return visit;
    }
}
