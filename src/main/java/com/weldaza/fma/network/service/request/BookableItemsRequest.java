/*
 * Builds the GetBookableItems SOAP call for a date range. The constructor formats both dates as
 * XmlBinder's date text through SoapParams.add, and buildBody wraps that string in the session's
 * envelope. The parser reads the GetBookableItemsResult element into a status plus a list of
 * ScheduleItem.
 */
package com.weldaza.fma.network.service.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * AppointmentService GetBookableItems: the appointment slots (staff, session type, time) of a date range.
 */
public class BookableItemsRequest extends MindBodySoapRequest<String, GetBookableItemsResponse> {

    private static final String ACTION = "GetBookableItems";

    public BookableItemsRequest(Date startDate, Date endDate, Response.ErrorListener errorListener,
                                Response.Listener<GetBookableItemsResponse> listener) {
        // Dates are written in the device's default time zone with no offset, because
        // XmlBinder.format sets no zone. A null date reaches SoapEnvelope.element as null.
        super("/0_5/AppointmentService.asmx", new SoapParams()
                .add("StartDate", startDate)
                .add("EndDate", endDate)
                .toString(), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        // The action name is appended to the shared prefix, giving the SOAPAction that ends in
        // GetBookableItems.
        return SoapParams.ACTION_BASE + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, String params) {
        return SoapEnvelope.build(ACTION, session, params);
    }

    @Override
    protected ResponseParser<GetBookableItemsResponse> createParser() {
        return new ResponseParser<GetBookableItemsResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetBookableItemsResponse parse(XmlNode result) {
                GetBookableItemsResponse response = readStatus(result, new GetBookableItemsResponse());
                // bindList always returns a list, so an answer without ScheduleItems gives an
                // empty list.
                response.setScheduleItems(XmlBinder.bindList(result, "ScheduleItems", "ScheduleItem", ScheduleItem.class));
                return response;
            }
        };
    }
}
