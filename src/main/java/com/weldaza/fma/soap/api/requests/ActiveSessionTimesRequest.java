/*
 * Requests the start times open for one appointment session type in a date range. The constructor
 * keeps the session type and the two dates in Params. buildBody writes them into the
 * GetActiveSessionTimes envelope for the session. The inline parser copies the status from the
 * GetActiveSessionTimesResult node and binds every Time under Times.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.network.service.request.XmlBinder;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * AppointmentService GetActiveSessionTimes: the times an appointment of one session type can start at
 * between two dates.
 */
public class ActiveSessionTimesRequest extends MindBodySoapRequest<ActiveSessionTimesRequest.Params, GetActiveSessionTimesResponse> {

    /**
     * All three values are kept as given. A null sessionTypeId is allowed and changes the body,
     * and the dates go to XmlBinder.format unchecked.
     */
    static final class Params {
        final Integer sessionTypeId;
        final Date start;
        final Date end;

        Params(Integer sessionTypeId, Date start, Date end) {
            this.sessionTypeId = sessionTypeId;
            this.start = start;
            this.end = end;
        }
    }

    public ActiveSessionTimesRequest(Integer sessionTypeId, Date start, Date end, Response.ErrorListener errorListener,
                                     Response.Listener<GetActiveSessionTimesResponse> listener) {
        super("/0_5/AppointmentService.asmx", new Params(sessionTypeId, start, end), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetActiveSessionTimes";
    }

    @Override
    protected ResponseParser<GetActiveSessionTimesResponse> createParser() {
        return new ResponseParser<GetActiveSessionTimesResponse>() {
            @Override
            public String getRootTag() {
                return "GetActiveSessionTimesResult";
            }

            @Override
            public GetActiveSessionTimesResponse parse(XmlNode result) {
                // readStatus fills the shared status fields first; the time list is then set on
                // the same object.
                GetActiveSessionTimesResponse response = readStatus(result, new GetActiveSessionTimesResponse());
                response.setTimes(XmlBinder.bindList(result, "Times", "Time", Time.class));
                return response;
            }
        };
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        // The service takes a list of session type IDs, so one ID is wrapped as a single-item
        // array: 7 becomes <SessionTypeIDs><int>7</int></SessionTypeIDs>. With null the element is
        // left out entirely.
        return SoapEnvelope.build("GetActiveSessionTimes", session,
                (params.sessionTypeId == null ? "" : "<SessionTypeIDs><int>" + params.sessionTypeId + "</int></SessionTypeIDs>")
                        + SoapEnvelope.element("StartDateTime", XmlBinder.format(params.start))
                        + SoapEnvelope.element("EndDateTime", XmlBinder.format(params.end)));
    }
}
