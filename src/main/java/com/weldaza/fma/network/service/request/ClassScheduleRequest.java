/*
 * Builds the GetClassSchedules SOAP call for one class schedule id within a date range. The
 * constructor writes the parameter XML through SoapParams once. buildBody places that string in
 * the session's envelope. The parser takes the GetClassSchedulesResult element, reads its status,
 * and binds each ClassSchedules/ClassSchedule child to ClassSchedule.
 */
package com.weldaza.fma.network.service.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassSchedulesResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * ClassService GetClassSchedules: the recurring schedule of one class (by its class schedule id).
 */
public class ClassScheduleRequest extends MindBodySoapRequest<String, GetClassSchedulesResponse> {

    private static final String ACTION = "GetClassSchedules";

    public ClassScheduleRequest(Integer classScheduleId, Date startDate, Date endDate,
                                Response.ErrorListener errorListener,
                                Response.Listener<GetClassSchedulesResponse> listener) {
        // A single id is wrapped in a one-element array, so 12 becomes
        // <ClassScheduleIDs><int>12</int></ClassScheduleIDs>. A null id omits the element
        // altogether, leaving only the date bounds.
        super("/0_5/ClassService.asmx", new SoapParams()
                .addList("ClassScheduleIDs", "int", classScheduleId == null ? null : new Integer[]{classScheduleId})
                .add("StartDate", startDate)
                .add("EndDate", endDate)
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
    protected ResponseParser<GetClassSchedulesResponse> createParser() {
        return new ResponseParser<GetClassSchedulesResponse>() {
            @Override
            public String getRootTag() {
                // Must equal the result element the service returns, or the parser finds nothing.
                return ACTION + "Result";
            }

            @Override
            public GetClassSchedulesResponse parse(XmlNode result) {
                GetClassSchedulesResponse response = readStatus(result, new GetClassSchedulesResponse());
                // Gives an empty list, not null, when the answer holds no ClassSchedules wrapper.
                response.setClassSchedules(XmlBinder.bindList(result, "ClassSchedules", "ClassSchedule", ClassSchedule.class));
                return response;
            }
        };
    }
}
