/*
 * Builds the AddClientsToEnrollments SOAP call. Unlike the other requests here, it keeps its
 * inputs in a Params object and writes the XML only in buildBody. The client id is read from
 * Session at construction time. ClientIDs and ClassScheduleIDs are written only when their values
 * are non-null, while EnrollDateForward and SendEmail are always written. The parser reads
 * AddClientsToEnrollmentsResult into a status plus a list of Enrollment entries.
 */
package com.weldaza.fma.network.service.request;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * ClassService AddClientsToEnrollments: enrols the signed-in client in an enrolment series, from a date on
 * when one is given (a series already under way), else in the whole series.
 */
public class EnrollmentRequest extends MindBodySoapRequest<EnrollmentRequest.Params, AddClientsToEnrollmentsResponse> {

    /**
     * Immutable snapshot of the call's inputs. It is passed to the base request and comes back to
     * buildBody.
     */
    static final class Params {
        final String clientId;
        final Integer classScheduleId;
        final Date enrollDateForward;
        final boolean sendEmail;

        Params(String clientId, Integer classScheduleId, Date enrollDateForward, boolean sendEmail) {
            this.clientId = clientId;
            this.classScheduleId = classScheduleId;
            this.enrollDateForward = enrollDateForward;
            this.sendEmail = sendEmail;
        }
    }

    public EnrollmentRequest(Integer classScheduleId, Date enrollDateForward, boolean sendEmail,
                             Response.ErrorListener errorListener,
                             Response.Listener<AddClientsToEnrollmentsResponse> listener) {
        // Takes the client id from Session, not from the credentials manager that
        // SoapParams.addClientId reads.
        super("/0_5/ClassService.asmx",
                new Params(Session.getInstance(Application.getInstance()).getClientId(), classScheduleId,
                        enrollDateForward, sendEmail),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        // This SOAPAction is built from SoapEnvelope.NAMESPACE rather than SoapParams.ACTION_BASE,
        // unlike the other requests in this package.
        return SoapEnvelope.NAMESPACE + "/AddClientsToEnrollments";
    }

    @Override
    protected ResponseParser<AddClientsToEnrollmentsResponse> createParser() {
        return new ResponseParser<AddClientsToEnrollmentsResponse>() {
            @Override
            public String getRootTag() {
                // Must equal the result element the service returns, or the parser finds nothing.
                return "AddClientsToEnrollmentsResult";
            }

            @Override
            public AddClientsToEnrollmentsResponse parse(XmlNode result) {
                AddClientsToEnrollmentsResponse response = readStatus(result, new AddClientsToEnrollmentsResponse());
                response.setEnrollments(XmlBinder.bindList(result, "Enrollments", "Enrollment",
                        AddClientsToEnrollmentsResponse.Enrollment.class));
                return response;
            }
        };
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        // For client 100 and schedule 7, the body starts
        // <ClientIDs><string>100</string></ClientIDs><ClassScheduleIDs><int>7</int></ClassScheduleIDs>.
        // A null enrollDateForward makes XmlBinder.format return null, and that null goes to
        // SoapEnvelope.element as the value.
        return SoapEnvelope.build("AddClientsToEnrollments", session,
                (params.clientId == null ? "" : "<ClientIDs>" + SoapEnvelope.element("string", params.clientId) + "</ClientIDs>")
                        + (params.classScheduleId == null ? "" : "<ClassScheduleIDs>"
                        + SoapEnvelope.element("int", params.classScheduleId) + "</ClassScheduleIDs>")
                        + SoapEnvelope.element("EnrollDateForward", XmlBinder.format(params.enrollDateForward))
                        + SoapEnvelope.element("SendEmail", params.sendEmail));
    }
}
