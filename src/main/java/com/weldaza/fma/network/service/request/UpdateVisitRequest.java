/*
 * Builds the UpdateClientVisits SOAP call that marks one visit as signed in. The constructor
 * writes the visit element and the Test flag through SoapParams. buildBody wraps that text in the
 * session's envelope. The parser reads UpdateClientVisitsResult into a status plus the changed
 * visits, bound from Visits/Visit.
 */
package com.weldaza.fma.network.service.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

/**
 * ClientService UpdateClientVisits: signs the member in to a booked visit (self check-in).
 */
public class UpdateVisitRequest extends MindBodySoapRequest<String, UpdateClientVisitsResponse> {

    private static final String ACTION = "UpdateClientVisits";

    public UpdateVisitRequest(long visitId, Response.ErrorListener errorListener,
                              Response.Listener<UpdateClientVisitsResponse> listener) {
        // For visit 42, the raw part is
        // <Visits><Visit><ID>42</ID><SignedIn>true</SignedIn></Visit></Visits>, followed by a Test
        // element set to false.
        super("/0_5/ClientService.asmx", new SoapParams()
                .addRaw("<Visits><Visit>" + SoapEnvelope.element("ID", visitId)
                        + SoapEnvelope.element("SignedIn", true) + "</Visit></Visits>")
                .add("Test", false)
                .toString(), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapParams.ACTION_BASE + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, String params) {
        return SoapEnvelope.build(ACTION, session, params);
    }

    @Override
    protected ResponseParser<UpdateClientVisitsResponse> createParser() {
        return new ResponseParser<UpdateClientVisitsResponse>() {
            @Override
            public String getRootTag() {
                // Must equal the result element the service returns, or the parser finds nothing.
                return ACTION + "Result";
            }

            @Override
            public UpdateClientVisitsResponse parse(XmlNode result) {
                UpdateClientVisitsResponse response = readStatus(result, new UpdateClientVisitsResponse());
                // Replaces the response's initial empty list; an answer with no Visits wrapper
                // still gives an empty list.
                response.setVisits(XmlBinder.bindList(result, "Visits", "Visit", Visit.class));
                return response;
            }
        };
    }
}
