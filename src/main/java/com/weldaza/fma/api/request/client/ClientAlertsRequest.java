/*
 * Fetches the studio's client alerts with a parameterless SiteService GetClientAlerts SOAP call.
 * The overrides supply the SOAPAction header, a body built from the session alone, and a parser.
 * The parser reads the standard status fields from the GetClientAlertsResult element and then
 * turns each ClientAlert's Message text into a ClientAlert in the response list.
 */
package com.weldaza.fma.api.request.client;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages the studio shows its clients.
 */
public class ClientAlertsRequest extends MindBodySoapRequest<Void, ClientAlertsRequest.ClientAlertsResponse> {

    private static final String ACTION = "GetClientAlerts";

    public ClientAlertsRequest(Response.ErrorListener errorListener, Response.Listener<ClientAlertsResponse> listener) {
        // Params are null because the request type is Void; the body needs only the session.
        super("/0_5/SiteService.asmx", null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        // The action header is the namespace joined with "/GetClientAlerts".
        return SoapEnvelope.NAMESPACE + "/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, Void params) {
        // An empty fragment adds no request fields beyond what SoapEnvelope.build derives from the
        // session.
        return SoapEnvelope.build(ACTION, session, "");
    }

    @Override
    protected ResponseParser<ClientAlertsResponse> createParser() {
        return new ResponseParser<ClientAlertsResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public ClientAlertsResponse parse(XmlNode result) {
                ClientAlertsResponse response = readStatus(result, new ClientAlertsResponse());
                XmlNode alerts = result.child("ClientAlerts");
                // A result without a ClientAlerts element leaves the list empty rather than null.
                if (alerts != null) {
                    for (XmlNode alert : alerts.children("ClientAlert")) {
                        response.clientAlerts.add(new ClientAlert(alert.text("Message")));
                    }
                }
                return response;
            }
        };
    }

    public static class ClientAlertsResponse extends BaseMindBodyResponse {

        /**
         * Final and filled only by the parser, so callers always get a list.
         */
        private final List<ClientAlert> clientAlerts = new ArrayList<>();

        public List<ClientAlert> getClientAlerts() {
            return clientAlerts;
        }
    }
}
