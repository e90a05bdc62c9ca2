/*
 * Books or cancels an appointment through AddOrUpdateAppointments. Each constructor fills a
 * different half of one mutable Params, through cancelParams or bookParams. buildBody picks the
 * mode from whether appointmentId is set: Update with an Execute value for a cancel, or AddNew for
 * a booking. A booking sends location, staff, client, session type, an optional resource, the
 * start and the notes. The parser returns the bound appointments together with every refusal
 * message the server attached to them.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.network.service.request.XmlBinder;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AppointmentService AddOrUpdateAppointments: books an appointment for the signed-in client, or cancels
 * (late-cancels) one of theirs.
 */
public class AppointmentRequest extends MindBodySoapRequest<AppointmentRequest.Params, AddOrUpdateAppointmentsResponse> {

    /**
     * Only one half is filled per request, and the other half stays null or false. buildBody
     * relies on appointmentId being null in booking mode.
     */
    static final class Params {
        // cancelling
        Integer appointmentId;
        boolean lateCancel;
        // booking
        String clientId;
        Integer locationId;
        Long staffId;
        Integer resourceId;
        Integer sessionTypeId;
        Date start;
        String notes;

        boolean sendEmail;
    }

    /** Cancels the appointment; a late cancel when isLateCancel is true. */
    public AppointmentRequest(Integer appointmentId, Boolean isLateCancel, boolean sendEmail,
                              Response.ErrorListener errorListener,
                              Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        super("/0_5/AppointmentService.asmx", cancelParams(appointmentId, isLateCancel, sendEmail), errorListener, listener);
    }

    /** Books an appointment for the signed-in client; resourceId may be null when none is needed. */
    public AppointmentRequest(Integer locationId, Long staffId, Integer resourceId, Integer sessionTypeId, Date start,
                              String notes, boolean sendEmail, Response.ErrorListener errorListener,
                              Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        super("/0_5/AppointmentService.asmx",
                bookParams(locationId, staffId, resourceId, sessionTypeId, start, notes, sendEmail), errorListener, listener);
    }

    /**
     * A null isLateCancel becomes false through Boolean.TRUE.equals, so it yields a plain cancel.
     */
    private static Params cancelParams(Integer appointmentId, Boolean isLateCancel, boolean sendEmail) {
        Params params = new Params();
        params.appointmentId = appointmentId;
        params.lateCancel = Boolean.TRUE.equals(isLateCancel);
        params.sendEmail = sendEmail;
        return params;
    }

    private static Params bookParams(Integer locationId, Long staffId, Integer resourceId, Integer sessionTypeId,
                                     Date start, String notes, boolean sendEmail) {
        Params params = new Params();
        // The client ID is taken from the session when the request is built, not when it is sent.
        params.clientId = Session.getInstance(Application.getInstance()).getClientId();
        params.locationId = locationId;
        params.staffId = staffId;
        params.resourceId = resourceId;
        params.sessionTypeId = sessionTypeId;
        params.start = start;
        params.notes = notes;
        params.sendEmail = sendEmail;
        return params;
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/AddOrUpdateAppointments";
    }

    @Override
    protected ResponseParser<AddOrUpdateAppointmentsResponse> createParser() {
        return new ResponseParser<AddOrUpdateAppointmentsResponse>() {
            @Override
            public String getRootTag() {
                return "AddOrUpdateAppointmentsResult";
            }

            @Override
            public AddOrUpdateAppointmentsResponse parse(XmlNode result) {
                AddOrUpdateAppointmentsResponse response = readStatus(result, new AddOrUpdateAppointmentsResponse());
                response.setAppointments(XmlBinder.bindList(result, "Appointments", "Appointment", Appointment.class));

                // The reasons the server gives for each appointment it refused
                List<String> messages = new ArrayList<>();
                // Messages from all appointments go into one flat list in document order, without
                // noting which appointment each came from. With no Appointments node the list is
                // empty, not null.
                XmlNode appointments = result.child("Appointments");
                if (appointments != null) {
                    for (XmlNode appointment : appointments.children("Appointment")) {
                        XmlNode appointmentMessages = appointment.child("Messages");
                        if (appointmentMessages != null) {
                            for (XmlNode message : appointmentMessages.children("string")) {
                                messages.add(message.getText());
                            }
                        }
                    }
                }
                response.setMessages(messages);
                return response;
            }
        };
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        StringBuilder appointment = new StringBuilder("<Appointments><Appointment>");
        String updateAction;
        // The mode rests only on appointmentId. A cancel request made with a null ID therefore
        // takes the AddNew branch with every booking field null, and idElement leaves them all
        // out.
        if (params.appointmentId != null) {
            updateAction = "Update";
            // For example, ID 42 with lateCancel true sends ID 42 and Execute latecancel inside
            // the Appointment.
            appointment.append(SoapEnvelope.element("ID", params.appointmentId))
                    .append(SoapEnvelope.element("Execute", params.lateCancel ? "latecancel" : "cancel"));
        } else {
            updateAction = "AddNew";
            appointment.append(idElement("Location", params.locationId))
                    .append(idElement("Staff", params.staffId))
                    .append(idElement("Client", params.clientId))
                    .append(idElement("SessionType", params.sessionTypeId));
            // The Resources wrapper is written only when there is a resource, so a booking that
            // needs none sends no empty Resources element.
            if (params.resourceId != null) {
                appointment.append("<Resources>").append(idElement("Resource", params.resourceId)).append("</Resources>");
            }
            // StartDateTime and Notes are written in every booking, even when start or notes is
            // null.
            appointment.append(SoapEnvelope.element("StartDateTime", XmlBinder.format(params.start)))
                    .append(SoapEnvelope.element("Notes", params.notes));
        }
        appointment.append("</Appointment></Appointments>");

        // UpdateAction and SendEmail follow the closed Appointments list as its siblings inside
        // the envelope.
        return SoapEnvelope.build("AddOrUpdateAppointments", session,
                appointment
                        + SoapEnvelope.element("UpdateAction", updateAction)
                        + SoapEnvelope.element("SendEmail", params.sendEmail));
    }

    /** {@code <Name><ID>id</ID></Name>}, or nothing without an id. */
    private static String idElement(String name, Object id) {
        // Name Staff with id 12 gives the Staff tags around the ID element for 12. A null id gives
        // the empty string, so optional parts can be appended without checks.
        return id == null ? "" : "<" + name + ">" + SoapEnvelope.element("ID", id) + "</" + name + ">";
    }
}
