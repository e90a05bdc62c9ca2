/*
 * Fetches the signed-in client's pricing options from ClientService GetClientServices. The
 * constructor packs the session's client id and the caller's filters into a Params object,
 * buildBody turns them into SOAP elements, and the parser maps each ClientService node of the
 * answer to a ClientService model. It reuses GetProgramsRequest.readProgram for each option's
 * program.
 */
package com.weldaza.fma.soap.client.requests;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ClientService GetClientServices: the signed-in client's pricing options for some programs, bought
 * between two dates.
 */
public class GetClientServicesRequest
        extends MindBodySoapRequest<GetClientServicesRequest.Params, GetClientServicesResponse> {

    /**
     * Holds the request's inputs from construction until buildBody; the arrays are kept by
     * reference, so changing them afterwards can change what buildBody sends.
     */
    static final class Params {
        final String clientId;
        final Date start;
        final Date end;
        final int[] programIds;
        final int[] sessionTypeIds;
        final boolean showActiveOnly;

        Params(String clientId, Date start, Date end, int[] programIds, int[] sessionTypeIds, boolean showActiveOnly) {
            this.clientId = clientId;
            this.start = start;
            this.end = end;
            this.programIds = programIds;
            this.sessionTypeIds = sessionTypeIds;
            this.showActiveOnly = showActiveOnly;
        }
    }

    /**
     * @param sessionTypeIds null for all session types
     * @param showActiveOnly false to list expired and used-up options too
     */
    public GetClientServicesRequest(Date start, Date end, int[] programIds, int[] sessionTypeIds,
                                    boolean showActiveOnly, Response.ErrorListener errorListener,
                                    Response.Listener<GetClientServicesResponse> listener) {
        // The client id is taken from the Session here, when the request is constructed, not when
        // the body is written.
        super("/0_5/ClientService.asmx",
                new Params(Session.getInstance(Application.getInstance()).getClientId(), start, end, programIds,
                        sessionTypeIds, showActiveOnly),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetClientServices";
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        // ClientID comes first; the two id lists follow only when given, then the dates and the
        // active flag.
        StringBuilder body = new StringBuilder(SoapEnvelope.element("ClientID", params.clientId));
        // A null array leaves the element out altogether, while an empty array sends an empty
        // element; for example {3, 7} becomes <ProgramIDs><int>3</int><int>7</int></ProgramIDs>.
        if (params.programIds != null) {
            body.append("<ProgramIDs>").append(SoapDates.ints(params.programIds)).append("</ProgramIDs>");
        }
        if (params.sessionTypeIds != null) {
            body.append("<SessionTypeIDs>").append(SoapDates.ints(params.sessionTypeIds)).append("</SessionTypeIDs>");
        }
        body.append(SoapEnvelope.element("StartDate", SoapDates.format(params.start)))
                .append(SoapEnvelope.element("EndDate", SoapDates.format(params.end)))
                .append(SoapEnvelope.element("ShowActiveOnly", params.showActiveOnly));
        return SoapEnvelope.build("GetClientServices", session, body.toString());
    }

    @Override
    protected ResponseParser<GetClientServicesResponse> createParser() {
        return new ResponseParser<GetClientServicesResponse>() {
            @Override
            public String getRootTag() {
                return "GetClientServicesResult";
            }

            @Override
            public GetClientServicesResponse parse(XmlNode result) {
                // The list starts empty and is always set, so a missing ClientServices node gives
                // the caller an empty list, not null.
                GetClientServicesResponse response = readStatus(result, new GetClientServicesResponse());
                List<ClientService> services = new ArrayList<>();
                XmlNode list = result.child("ClientServices");
                if (list != null) {
                    for (XmlNode node : list.children("ClientService")) {
                        ClientService service = new ClientService();
                        String id = node.text("ID");
                        // A missing ID becomes 0; non-numeric text makes Long.parseLong throw
                        // NumberFormatException, which propagates out of parse.
                        service.setId(id == null ? 0 : Long.parseLong(id));
                        service.setName(node.text("Name"));
                        service.setPaymentDate(node.date("PaymentDate"));
                        service.setActiveDate(node.date("ActiveDate"));
                        service.setExpirationDate(node.date("ExpirationDate"));
                        service.setCurrent(node.bool("Current"));
                        // Missing Count and Remaining are both read as 0, so a 0 here cannot tell
                        // an absent value from a real zero.
                        Integer count = node.integer("Count");
                        service.setCount(count == null ? 0 : count);
                        Integer remaining = node.integer("Remaining");
                        service.setRemaining(remaining == null ? 0 : remaining);
                        // The program stays unset when the option has no Program node.
                        XmlNode program = node.child("Program");
                        if (program != null) {
                            service.setProgram(GetProgramsRequest.readProgram(program));
                        }
                        services.add(service);
                    }
                }
                response.setClientServices(services);
                return response;
            }
        };
    }
}
