/*
 * Fetches the names of the fields the session's studio requires of a new client. No parameters are
 * sent: null is passed as params and the GetRequiredClientFields body is empty. The parser copies
 * the status from GetRequiredClientFieldsResult and collects the text of each string under
 * RequiredClientFields.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * ClientService GetRequiredClientFields: the client fields the studio requires of a new client.
 */
public class RequiredClientFieldsRequest extends MindBodySoapRequest<Void, GetRequiredClientFieldsResponse> {

    /**
     * Serves as the SOAP action, the body element and the result tag, so the three stay in step.
     */
    private static final String ACTION = "GetRequiredClientFields";

    public RequiredClientFieldsRequest(Response.ErrorListener errorListener, Response.Listener<GetRequiredClientFieldsResponse> listener) {
        super("/0_5/ClientService.asmx", null, errorListener, listener);
        // Turned on here as in ClientReferralTypesRequest, but not in LocationsRequest.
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
    protected ResponseParser<GetRequiredClientFieldsResponse> createParser() {
        return new ResponseParser<GetRequiredClientFieldsResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetRequiredClientFieldsResponse parse(XmlNode result) {
                GetRequiredClientFieldsResponse response = readStatus(result, new GetRequiredClientFieldsResponse());
                List<String> values = new ArrayList<>();
                XmlNode list = result.child("RequiredClientFields");
                // A missing RequiredClientFields node gives an empty list, so the response never
                // receives null here.
                if (list != null) {
                    for (XmlNode node : list.children("string")) {
                        values.add(node.getText());
                    }
                }
                response.setRequiredClientFields(values);
                return response;
            }
        };
    }
}
