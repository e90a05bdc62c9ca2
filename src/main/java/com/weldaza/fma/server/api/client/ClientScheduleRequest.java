/*
 * Builds the GetClientSchedule SOAP call for the client service path and hands the parsed visits
 * to the listener. Each constructor packs the signed-in client's ID and the date range into a
 * Params. buildBody turns those into ClientID, StartDate and EndDate elements inside the envelope
 * for the given session. createParser reads the GetClientScheduleResult node into a
 * GetVisitsResponse.
 */
package com.weldaza.fma.server.api.client;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;
import com.weldaza.fma.soap.client.requests.SoapDates;
import com.weldaza.fma.soap.client.requests.VisitsResponseParser;

import java.util.Date;

/**
 * ClientService GetClientSchedule: the signed-in client's booked classes and appointments between two
 * dates.
 */
public class ClientScheduleRequest extends MindBodySoapRequest<ClientScheduleRequest.Params, GetVisitsResponse> {

    /**
     * Holds what the body needs, with final fields. The client ID is read from the session when
     * the request is built, so a later sign-in change does not alter a request already made.
     */
    static final class Params {
        final String clientId;
        final Date start;
        final Date end;

        Params(String clientId, Date start, Date end) {
            this.clientId = clientId;
            this.start = start;
            this.end = end;
        }
    }

    /** The schedule from the start date to the end of that day (the API's default end). */
    public ClientScheduleRequest(Date start, Response.ErrorListener errorListener,
                                 Response.Listener<GetVisitsResponse> listener) {
        // The null end is passed on unchanged and reaches SoapDates.format in buildBody as the
        // EndDate value.
        this(start, null, errorListener, listener);
    }

    public ClientScheduleRequest(Date start, Date end, Response.ErrorListener errorListener,
                                 Response.Listener<GetVisitsResponse> listener) {
        super("/0_5/ClientService.asmx",
                new Params(Session.getInstance(Application.getInstance()).getClientId(), start, end),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetClientSchedule";
    }

    @Override
    protected ResponseParser<GetVisitsResponse> createParser() {
        // The shared visits parser is given the result tag and a way to create the empty
        // GetVisitsResponse it fills.
        return new VisitsResponseParser<>("GetClientScheduleResult", GetVisitsResponse::new);
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        return SoapEnvelope.build("GetClientSchedule", session,
                SoapEnvelope.element("ClientID", params.clientId)
                        + SoapEnvelope.element("StartDate", SoapDates.format(params.start))
                        + SoapEnvelope.element("EndDate", SoapDates.format(params.end)));
    }
}
