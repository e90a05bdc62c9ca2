/*
 * Adds or updates one client through AddOrUpdateClients. The constructor already serializes the
 * client and the form fields to XML with ClientHelper.writeClient, so the String params is that
 * fragment. buildBody only wraps it in a Clients list. The parser reads the first Client of the
 * Clients result back into a Client model.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Map;

/**
 * ClientService AddOrUpdateClients for one client: adds it (no ID) or updates it with the form's fields,
 * and answers with the stored record.
 */
public class AddClientRequest extends MindBodySoapRequest<String, AddOrUpdateClientResponse> {

    /**
     * One name serves as the SOAP action, the body element and the result tag
     * (AddOrUpdateClientsResult), so the three stay in step.
     */
    private static final String ACTION = "AddOrUpdateClients";

    /** @param fields the form's values by field name (FirstName, BirthDate as yyyy-MM-dd, HomeLocation as its id...) */
    public AddClientRequest(Client client, Map<String, String> fields, Response.ErrorListener errorListener,
                            Response.Listener<AddOrUpdateClientResponse> listener) {
        super("/0_5/ClientService.asmx", ClientHelper.writeClient(client, fields), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, String clientXml) {
        return SoapEnvelope.build(ACTION, session, "<Clients>" + clientXml + "</Clients>");
    }

    @Override
    protected ResponseParser<AddOrUpdateClientResponse> createParser() {
        return new ResponseParser<AddOrUpdateClientResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public AddOrUpdateClientResponse parse(XmlNode result) {
                AddOrUpdateClientResponse response = readStatus(result, new AddOrUpdateClientResponse());
                XmlNode list = result.child("Clients");
                // Only the first Client child is read. With no Clients list, or no Client in it,
                // the response keeps its status but no client is set.
                XmlNode client = list == null ? null : list.child("Client");
                if (client != null) {
                    response.setClient(ClientHelper.readClient(client));
                }
                return response;
            }
        };
    }
}
