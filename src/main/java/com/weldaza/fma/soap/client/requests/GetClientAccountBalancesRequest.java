/*
 * Asks the ClientService endpoint for one client's account balance and turns the SOAP answer into
 * a GetClientAccountBalancesResponse. The client id is read from the app's Session in the
 * constructor, so a request already built keeps that id even if the session's client changes
 * later. buildBody wraps the id in a ClientIDs list, and the parser reads the status and then at
 * most one Client node.
 */
package com.weldaza.fma.soap.client.requests;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

/**
 * ClientService GetClientAccountBalances: the signed-in client's account balance at the studio.
 */
public class GetClientAccountBalancesRequest
        extends MindBodySoapRequest<String, GetClientAccountBalancesResponse> {

    public GetClientAccountBalancesRequest(Response.ErrorListener errorListener,
                                           Response.Listener<GetClientAccountBalancesResponse> listener) {
        super("/0_5/ClientService.asmx", Session.getInstance(Application.getInstance()).getClientId(),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetClientAccountBalances";
    }

    @Override
    protected String buildBody(SessionState session, String clientId) {
        // A null client id sends an empty ClientIDs element rather than a string element;
        // otherwise the list holds exactly one string, the id.
        String ids = clientId == null ? "" : SoapEnvelope.element("string", clientId);
        return SoapEnvelope.build("GetClientAccountBalances", session, "<ClientIDs>" + ids + "</ClientIDs>");
    }

    @Override
    protected ResponseParser<GetClientAccountBalancesResponse> createParser() {
        return new ResponseParser<GetClientAccountBalancesResponse>() {
            @Override
            public String getRootTag() {
                return "GetClientAccountBalancesResult";
            }

            @Override
            public GetClientAccountBalancesResponse parse(XmlNode result) {
                GetClientAccountBalancesResponse response =
                        readStatus(result, new GetClientAccountBalancesResponse());
                // When either the Clients or the Client node is missing, no client is set and the
                // response carries only what readStatus filled in.
                XmlNode list = result.child("Clients");
                XmlNode node = list == null ? null : list.child("Client");
                if (node != null) {
                    Client client = new Client();
                    client.setId(node.text("ID"));
                    client.setFirstName(node.text("FirstName"));
                    client.setLastName(node.text("LastName"));
                    // Only these four fields are copied onto the Client; anything else in the node
                    // is ignored.
                    client.setAccountBalance(node.decimal("AccountBalance"));
                    response.setClient(client);
                }
                return response;
            }
        };
    }
}
