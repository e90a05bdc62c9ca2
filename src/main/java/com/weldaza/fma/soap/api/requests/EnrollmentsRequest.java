/*
 * Fetches the enrolment series for a date range. The constructor stores both dates in Params.
 * buildBody formats them with XmlBinder.format as StartDate and EndDate in the GetEnrollments
 * envelope for the session. The parser copies the status from GetEnrollmentsResult and binds each
 * ClassSchedule under Enrollments into the response.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.network.service.request.XmlBinder;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * ClassService GetEnrollments: the enrolment series that run between two dates.
 */
public class EnrollmentsRequest extends MindBodySoapRequest<EnrollmentsRequest.Params, GetEnrollmentsResponse> {

    /**
     * Both dates are kept as given, with no check that either is non-null or that start comes
     * before end.
     */
    static final class Params {
        final Date start;
        final Date end;

        Params(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }

    public EnrollmentsRequest(Date start, Date end, Response.ErrorListener errorListener,
                              Response.Listener<GetEnrollmentsResponse> listener) {
        super("/0_5/ClassService.asmx", new Params(start, end), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetEnrollments";
    }

    @Override
    protected ResponseParser<GetEnrollmentsResponse> createParser() {
        return new ResponseParser<GetEnrollmentsResponse>() {
            @Override
            public String getRootTag() {
                return "GetEnrollmentsResult";
            }

            @Override
            public GetEnrollmentsResponse parse(XmlNode result) {
                GetEnrollmentsResponse response = readStatus(result, new GetEnrollmentsResponse());
                // Enrollments come back as ClassSchedule elements, so the schedule model class is
                // the bound type.
                response.setEnrollments(XmlBinder.bindList(result, "Enrollments", "ClassSchedule", ClassSchedule.class));
                return response;
            }
        };
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        // The element names here are StartDate and EndDate, unlike the StartDateTime and
        // EndDateTime used by GetResources and GetActiveSessionTimes.
        return SoapEnvelope.build("GetEnrollments", session,
                SoapEnvelope.element("StartDate", XmlBinder.format(params.start))
                        + SoapEnvelope.element("EndDate", XmlBinder.format(params.end)));
    }
}
