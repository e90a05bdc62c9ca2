/*
 * Asks ClientService SendUserNewPassword to send a new password to the given e-mail address. The
 * address is the request's only parameter, buildBody wraps it in UserEmail, and the parser keeps
 * only the status fields.
 */
package com.weldaza.fma.soap.client.tasks;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

/**
 * ClientService SendUserNewPassword: has the studio e-mail a new password to a client with no
 * MINDBODY account. The caller reads the answer's status.
 */
public class ForgotPasswordRequest extends MindBodySoapRequest<String, BaseMindBodyResponse> {

    /**
     * One constant names the SOAP action, the body element and the result root tag, so the three
     * cannot drift apart.
     */
    private static final String ACTION = "SendUserNewPassword";

    public ForgotPasswordRequest(String email, Response.ErrorListener errorListener,
                                 Response.Listener<BaseMindBodyResponse> listener) {
        super("/0_5/ClientService.asmx", email, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, String email) {
        return SoapEnvelope.build(ACTION, session, SoapEnvelope.element("UserEmail", email));
    }

    @Override
    protected ResponseParser<BaseMindBodyResponse> createParser() {
        return new ResponseParser<BaseMindBodyResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public BaseMindBodyResponse parse(XmlNode result) {
                // Nothing else is read; success or failure is known only from the status that
                // readStatus fills in.
                return readStatus(result, new BaseMindBodyResponse());
            }
        };
    }
}
