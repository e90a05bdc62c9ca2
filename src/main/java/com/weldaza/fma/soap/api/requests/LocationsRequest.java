/*
 * Fetches the session studio's locations. With no parameters, null is passed as params and
 * buildBody sends an empty GetLocations body. The parser copies the status from
 * GetLocationsResult. It then reads each Location under Locations with ClientHelper.readLocation
 * rather than XmlBinder, and stores the list.
 */
package com.weldaza.fma.soap.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * SiteService GetLocations: the studio's locations.
 */
public class LocationsRequest extends MindBodySoapRequest<Void, GetLocationsResponse> {

    /**
     * Serves as the SOAP action, the body element and the result tag, so the three stay in step.
     */
    private static final String ACTION = "GetLocations";

    public LocationsRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationsResponse> listener) {
        // Unlike the referral-type and required-field requests, this one does not call
        // setRequireSuccess.
        super("/0_5/SiteService.asmx", null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return SoapEnvelope.NAMESPACE + "/" + ACTION;
    }

    @Override
    protected String buildBody(SessionState session, Void params) {
        return SoapEnvelope.build(ACTION, session, "");
    }

    @Override
    protected ResponseParser<GetLocationsResponse> createParser() {
        return new ResponseParser<GetLocationsResponse>() {
            @Override
            public String getRootTag() {
                return ACTION + "Result";
            }

            @Override
            public GetLocationsResponse parse(XmlNode result) {
                GetLocationsResponse response = readStatus(result, new GetLocationsResponse());
                List<Location> locations = new ArrayList<>();
                XmlNode list = result.child("Locations");
                // Without a Locations node the list stays empty, so setLocations never receives
                // null.
                if (list != null) {
                    for (XmlNode node : list.children("Location")) {
                        locations.add(ClientHelper.readLocation(node));
                    }
                }
                response.setLocations(locations);
                return response;
            }
        };
    }
}
