/*
 * Asks ClientService GetClientVisits for the signed-in client's visits in a date range. The client
 * id, captured from the Session at construction, travels with the two dates and the unpaid flag in
 * Params to buildBody. The answer is read by VisitsResponseParser under the GetClientVisitsResult
 * root tag.
 */
package com.weldaza.fma.soap.client.requests;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * ClientService GetClientVisits: the signed-in client's visits between two dates, optionally only those
 * not paid for yet.
 */
public class GetClientVisitsRequest extends MindBodySoapRequest<GetClientVisitsRequest.Params, GetVisitsResponse> {

    static final class Params {
        final String clientId;
        final Date start;
        final Date end;
        final boolean unpaidsOnly;

        Params(String clientId, Date start, Date end, boolean unpaidsOnly) {
            this.clientId = clientId;
            this.start = start;
            this.end = end;
            this.unpaidsOnly = unpaidsOnly;
        }
    }

    public GetClientVisitsRequest(Date start, Date end, boolean unpaidsOnly, Response.ErrorListener errorListener,
                                  Response.Listener<GetVisitsResponse> listener) {
        super("/0_5/ClientService.asmx",
                new Params(Session.getInstance(Application.getInstance()).getClientId(), start, end, unpaidsOnly),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetClientVisits";
    }

    @Override
    protected ResponseParser<GetVisitsResponse> createParser() {
        // The root tag must match the answer's result element; GetVisitsResponse::new gives the
        // parser a fresh, empty response each time parse runs.
        return new VisitsResponseParser<>("GetClientVisitsResult", GetVisitsResponse::new);
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        // Dates pass through SoapDates.format, so they are written in the device's local time, and
        // a null date hands null to SoapEnvelope.element.
        return SoapEnvelope.build("GetClientVisits", session,
                SoapEnvelope.element("ClientID", params.clientId)
                        + SoapEnvelope.element("StartDate", SoapDates.format(params.start))
                        + SoapEnvelope.element("EndDate", SoapDates.format(params.end))
                        + SoapEnvelope.element("UnpaidsOnly", params.unpaidsOnly));
    }
}
