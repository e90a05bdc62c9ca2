package com.weldaza.fma.soap.client.tasks;

import app.session.SessionManager;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;
import com.mindbodyonline.domain.User;

import java.util.ArrayList;
import java.util.List;

/**
 * ClientService GetClients for the signed-in member: finds their client record at the studio.
 * A status other than Success fails the request with the answer's error code as its status code;
 * a 1xx code means "no client here yet".
 */
public class ClientLoginRequest extends MindBodySoapRequest<ClientLoginRequest.Login, GetClientsResponse> {

    private static final String ACTION = "GetClients";

    /** Who is looked up, and how. */
    static final class Login {
        final String username;
        final boolean force;
        final boolean requiresConvert;

        Login(String username, boolean force, boolean requiresConvert) {
            this.username = username;
            this.force = force;
            this.requiresConvert = requiresConvert;
        }
    }

    /**
     * @param force           look the client up afresh rather than from a cached answer
     * @param requiresConvert the member's account is not yet linked to this studio: link it
     */
    public ClientLoginRequest(Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener,
                              boolean force, boolean requiresConvert) {
        super("/0_5/ClientService.asmx", new Login(currentUsername(), force, requiresConvert), errorListener, listener);
        setRequireSuccess(true);
        setShouldCache(!force);
    }

    private static String currentUsername() {
        User user = SessionManager.getUser();
        return user == null ? null : user.getUsername();
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, Login login) {
        return SoapEnvelope.build(ACTION, session,
                SoapEnvelope.element("SearchText", login.username)
                        + SoapEnvelope.element("RequiresConvert", login.requiresConvert)
                        + SoapEnvelope.element("XMLDetail", "Full"));
    }

    @Override
    protected ResponseParser<GetClientsResponse> createParser() {
        return new ResponseParser<GetClientsResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetClientsResponse parse(XmlNode result) {
                GetClientsResponse response = readStatus(result, new GetClientsResponse());
                List<Client> clients = new ArrayList<>();
                XmlNode list = result.child("Clients");
                if (list != null) {
                    for (XmlNode node : list.children("Client")) {
                        clients.add(ClientHelper.readClient(node));
                    }
                }
                response.setClients(clients);
                return response;
            }
        };
    }
}
