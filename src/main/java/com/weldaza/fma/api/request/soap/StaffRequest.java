/*
 * Fetches the studio's staff with a StaffService GetStaff SOAP call. The constructor turns the
 * date and the optional filter names into an XML parameter fragment. buildBody wraps that fragment
 * in the envelope with the session. The parser reads the status, then binds every Staff element
 * under StaffMembers into the response.
 */
package com.weldaza.fma.api.request.soap;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.network.service.request.XmlBinder;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * StaffService GetStaff: the studio's staff of the given kinds (for example "ClassInstructor") from a date on.
 */
public class StaffRequest extends MindBodySoapRequest<String, GetStaffResponse> {

    private static final String ACTION = "GetStaff";

    public StaffRequest(Date startDateTime, String[] filters, Response.ErrorListener errorListener,
                        Response.Listener<GetStaffResponse> listener) {
        super("/0_5/StaffService.asmx", params(startDateTime, filters), errorListener, listener);
    }

    /**
     * With null filters the Filters element is left out; an empty array still writes an empty
     * Filters element. StartDateTime always comes after any filters.
     */
    private static String params(Date startDateTime, String[] filters) {
        StringBuilder xml = new StringBuilder();
        if (filters != null) {
            xml.append("<Filters>");
            for (String filter : filters) {
                // For example, {"ClassInstructor", "Receptionist"} writes two StaffFilter elements
                // in that order.
                xml.append(SoapEnvelope.element("StaffFilter", filter));
            }
            xml.append("</Filters>");
        }
        xml.append(SoapEnvelope.element("StartDateTime", XmlBinder.format(startDateTime)));
        return xml.toString();
    }

    @Override
    protected String getSoapAction() {
        // Unlike the SiteService requests, this builds the action from a literal namespace rather
        // than SoapEnvelope.NAMESPACE.
        return "http://clients.mindbodyonline.com/api/0_5/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, String params) {
        return SoapEnvelope.build(ACTION, session, params);
    }

    @Override
    protected ResponseParser<GetStaffResponse> createParser() {
        return new ResponseParser<GetStaffResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetStaffResponse parse(XmlNode result) {
                GetStaffResponse response = readStatus(result, new GetStaffResponse());
                // XmlBinder maps each Staff element under StaffMembers to a Staff object.
                response.setStaffMembers(XmlBinder.bindList(result, "StaffMembers", "Staff", Staff.class));
                return response;
            }
        };
    }
}
