/*
 * Fetches the referral answers for the session's studio. There are no parameters, so null is
 * passed as params and buildBody sends an empty GetClientReferralTypes body. The parser copies the
 * status and collects the text of each string under ReferralTypes into the response's list.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * ClientService GetClientReferralTypes: the answers the studio offers to "how did you hear of us?".
 */
public class ClientReferralTypesRequest extends MindBodySoapRequest<Void, GetClientReferralTypesResponse> {

    /**
     * Serves as the SOAP action, the body element and the result tag GetClientReferralTypesResult,
     * so the three stay in step.
     */
    private static final String ACTION = "GetClientReferralTypes";

    public ClientReferralTypesRequest(Response.ErrorListener errorListener, Response.Listener<GetClientReferralTypesResponse> listener) {
        super("/0_5/ClientService.asmx", null, errorListener, listener);
        // Turned on here and in RequiredClientFieldsRequest, but not in LocationsRequest, though
        // all three share the same body and parsing pattern.
        setRequireSuccess(true);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, Void params) {
        return SoapEnvelope.build(ACTION, session, "");
    }

    @Override
    protected ResponseParser<GetClientReferralTypesResponse> createParser() {
        return new ResponseParser<GetClientReferralTypesResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetClientReferralTypesResponse parse(XmlNode result) {
                GetClientReferralTypesResponse response = readStatus(result, new GetClientReferralTypesResponse());
                List<String> values = new ArrayList<>();
                XmlNode list = result.child("ReferralTypes");
                // A missing ReferralTypes node leaves the list empty, so the response gets an
                // empty list rather than null.
                if (list != null) {
                    for (XmlNode node : list.children("string")) {
                        values.add(node.getText());
                    }
                }
                response.setClientReferralTypes(values);
                return response;
            }
        };
    }
}
