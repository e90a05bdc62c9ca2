/*
 * Builds the AddClientsToClasses SOAP call. The constructor writes all parameter XML into one
 * string through SoapParams. The base request later hands that string to buildBody, which wraps it
 * in the session's envelope, and sends it with the action from getSoapAction. The parser looks for
 * the AddClientsToClassesResult element, reads its status, and binds each Classes/Class element to
 * ClassData.
 */
package com.weldaza.fma.network.service.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

/**
 * ClassService AddClientsToClasses: books the signed-in member into several classes at once (or onto
 * their waitlists).
 */
public class BatchBookingRequest extends MindBodySoapRequest<String, AddClientsToClassesResponse> {

    private static final String ACTION = "AddClientsToClasses";

    public BatchBookingRequest(Integer[] classIds, boolean enrollInWaitList, boolean sendEmail,
                               Response.ErrorListener errorListener,
                               Response.Listener<AddClientsToClassesResponse> listener) {
        // The inner SoapParams produces only the client id element named string, and addRaw wraps
        // it in ClientIDs. With ids 3 and 8, addList writes
        // <ClassIDs><int>3</int><int>8</int></ClassIDs>. A null classIds array omits ClassIDs
        // entirely.
        super("/0_5/ClassService.asmx", new SoapParams()
                .addRaw("<ClientIDs>" + new SoapParams().addClientId("string") + "</ClientIDs>")
                .addList("ClassIDs", "int", classIds)
                .add("Waitlist", enrollInWaitList)
                .add("SendEmail", sendEmail)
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
    protected ResponseParser<AddClientsToClassesResponse> createParser() {
        return new ResponseParser<AddClientsToClassesResponse>() {
            @Override
            public String getRootTag() {
                // Has to equal the result element the service returns, here
                // AddClientsToClassesResult, or the parser finds nothing.
                return ACTION + "Result";
            }

            @Override
            public AddClientsToClassesResponse parse(XmlNode result) {
                AddClientsToClassesResponse response = readStatus(result, new AddClientsToClassesResponse());
                // Yields an empty list, never null, when the answer has no Classes wrapper.
                response.setClasses(XmlBinder.bindList(result, "Classes", "Class", ClassData.class));
                return response;
            }
        };
    }
}
