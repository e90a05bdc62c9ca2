/*
 * Builds the GetClasses SOAP call for a date range, optionally filtered to one class description
 * and tied to the signed-in member's client id. The constructor writes every parameter in a fixed
 * order through SoapParams. buildBody wraps that text in the session's envelope, and the base
 * request sends it with the SOAPAction ending in GetClasses. The parser reads GetClassesResult
 * into a status plus a list of ClassData bound from Classes/Class.
 */
package com.weldaza.fma.network.service.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * ClassService GetClasses: the classes of a date range, optionally of one class description, with the
 * signed-in member's state in each.
 */
public class ClassesRequest extends MindBodySoapRequest<String, GetClassesResponse> {

    private static final String ACTION = "GetClasses";

    public ClassesRequest(boolean includeWorkshops, boolean hideCanceledClasses, Date startDate, Date endDate,
                          Integer classDescriptionId, Response.ErrorListener errorListener,
                          Response.Listener<GetClassesResponse> listener) {
        // The description filter is written only for a non-null id, so passing null queries every
        // class in the range. Elements are written in the order of these calls.
        super("/0_5/ClassService.asmx", new SoapParams()
                .addList("ClassDescriptionIDs", "int", classDescriptionId == null ? null : new Integer[]{classDescriptionId})
                .add("StartDateTime", startDate)
                .add("EndDateTime", endDate)
                .add("HideCanceledClasses", hideCanceledClasses)
                .add("IncludeWorkshops", includeWorkshops)
                .addClientId("ClientID")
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
    protected ResponseParser<GetClassesResponse> createParser() {
        return new ResponseParser<GetClassesResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetClassesResponse parse(XmlNode result) {
                GetClassesResponse response = readStatus(result, new GetClassesResponse());
                // Returns an empty list when the answer has no Classes wrapper.
                response.setClasses(XmlBinder.bindList(result, "Classes", "Class", ClassData.class));
                return response;
            }
        };
    }
}
