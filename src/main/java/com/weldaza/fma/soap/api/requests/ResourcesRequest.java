/*
 * Fetches the resources open for a session type in a time range. The constructor keeps start, end
 * and session type in Params. buildBody writes an optional single-item SessionTypeIDs array, then
 * StartDateTime and EndDateTime, in the GetResources envelope for the session. The parser copies
 * the status from GetResourcesResult and binds each Resource under Resources.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.Resource;
import com.weldaza.fma.network.service.request.XmlBinder;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.Date;

/**
 * SiteService GetResources: the rooms and equipment free for an appointment of one session type between
 * its start and end.
 */
public class ResourcesRequest extends MindBodySoapRequest<ResourcesRequest.Params, GetResourcesResponse> {

    /**
     * The field order here is start, end, sessionTypeId, and the constructor arguments follow it.
     * ActiveSessionTimesRequest, by contrast, takes the session type first.
     */
    static final class Params {
        final Date start;
        final Date end;
        final Integer sessionTypeId;

        Params(Date start, Date end, Integer sessionTypeId) {
            this.start = start;
            this.end = end;
            this.sessionTypeId = sessionTypeId;
        }
    }

    public ResourcesRequest(Date start, Date end, Integer sessionTypeId, Response.ErrorListener errorListener,
                            Response.Listener<GetResourcesResponse> listener) {
        super("/0_5/SiteService.asmx", new Params(start, end, sessionTypeId), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/GetResources";
    }

    @Override
    protected ResponseParser<GetResourcesResponse> createParser() {
        return new ResponseParser<GetResourcesResponse>() {
            @Override
            public String getRootTag() {
                return "GetResourcesResult";
            }

            @Override
            public GetResourcesResponse parse(XmlNode result) {
                GetResourcesResponse response = readStatus(result, new GetResourcesResponse());
                // readStatus has already filled the status on this object, so the resources are
                // added to that same response.
                response.setResources(XmlBinder.bindList(result, "Resources", "Resource", Resource.class));
                return response;
            }
        };
    }

    @Override
    protected String buildBody(SessionState session, Params params) {
        // A null sessionTypeId drops the SessionTypeIDs element. Otherwise one ID is sent as a
        // list, so 3 becomes <SessionTypeIDs><int>3</int></SessionTypeIDs>.
        return SoapEnvelope.build("GetResources", session,
                (params.sessionTypeId == null ? "" : "<SessionTypeIDs><int>" + params.sessionTypeId + "</int></SessionTypeIDs>")
                        + SoapEnvelope.element("StartDateTime", XmlBinder.format(params.start))
                        + SoapEnvelope.element("EndDateTime", XmlBinder.format(params.end)));
    }
}
