/*
 * Lists the studio's programs through SiteService GetPrograms. The only input is the online-only
 * flag, which buildBody sends together with a fixed ScheduleType of All. The parser reads the
 * status and turns every Program node into a Program through readProgram, which
 * GetClientServicesRequest also uses for the program inside each client service.
 */
package com.weldaza.fma.soap.client.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * SiteService GetPrograms: the studio's programs of every schedule type.
 */
public class GetProgramsRequest extends MindBodySoapRequest<Boolean, GetProgramsResponse> {

    /** @param onlineOnly true for only the programs that can be booked online */
    public GetProgramsRequest(boolean onlineOnly, Response.ErrorListener errorListener,
                              Response.Listener<GetProgramsResponse> listener) {
        super("/0_5/SiteService.asmx", onlineOnly, errorListener, listener);
    }

    /**
     * Package-private so that other requests in this package read program nodes the same way; a
     * missing ID becomes 0.
     */
    static Program readProgram(XmlNode node) {
        Program program = new Program();
        Integer id = node.integer("ID");
        program.setId(id == null ? 0 : id);
        program.setName(node.text("Name"));
        program.setScheduleType(node.text("ScheduleType"));
        return program;
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetPrograms";
    }

    @Override
    protected String buildBody(SessionState session, Boolean onlineOnly) {
        // ScheduleType is always All, so programs of every schedule type are requested and any
        // narrowing happens on the caller's side.
        return SoapEnvelope.build("GetPrograms", session,
                SoapEnvelope.element("ScheduleType", "All") + SoapEnvelope.element("OnlineOnly", onlineOnly));
    }

    @Override
    protected ResponseParser<GetProgramsResponse> createParser() {
        return new ResponseParser<GetProgramsResponse>() {
            @Override
            public String getRootTag() {
                return "GetProgramsResult";
            }

            @Override
            public GetProgramsResponse parse(XmlNode result) {
                GetProgramsResponse response = readStatus(result, new GetProgramsResponse());
                // An empty list rather than null is set when the answer has no Programs node.
                List<Program> programs = new ArrayList<>();
                XmlNode list = result.child("Programs");
                if (list != null) {
                    for (XmlNode node : list.children("Program")) {
                        programs.add(readProgram(node));
                    }
                }
                response.setPrograms(programs);
                return response;
            }
        };
    }
}
