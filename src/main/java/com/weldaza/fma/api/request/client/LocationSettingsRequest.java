/*
 * Fetches the studio location's settings with a parameterless SiteService GetLocationSettings SOAP
 * call. The overrides provide the SOAPAction header, a body built from the session alone, and a
 * parser. The parser reads status from GetLocationSettingsResult, then builds one
 * LocationMBOSettings from the LocationSettings element's country codes, locale and two flags.
 */
package com.weldaza.fma.api.request.client;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

/**
 * The studio location's settings (country, locale, currency).
 */
public class LocationSettingsRequest extends MindBodySoapRequest<Void, LocationSettingsRequest.LocationSettingsResponse> {

    private static final String ACTION = "GetLocationSettings";

    public LocationSettingsRequest(Response.ErrorListener errorListener, Response.Listener<LocationSettingsResponse> listener) {
        // Null params because the Void type carries nothing; the session fills the body.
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
    protected ResponseParser<LocationSettingsResponse> createParser() {
        return new ResponseParser<LocationSettingsResponse>() {
            @Override
            public String getRootTag() {
                // The parser reads from the element "GetLocationSettingsResult".
                return ACTION + "Result";
            }

            @Override
            public LocationSettingsResponse parse(XmlNode result) {
                LocationSettingsResponse response = readStatus(result, new LocationSettingsResponse());
                XmlNode settings = result.child("LocationSettings");
                // Without a LocationSettings element the settings stay null, so
                // getLocationSettings() can return null even when the status was read.
                if (settings != null) {
                    // Argument order matters: the location country code, the studio country code
                    // and the studio locale come first, then UseRegionCurrency and SubsInRed as
                    // booleans.
                    response.locationSettings = new LocationMBOSettings(settings.text("LocationCountryCode"),
                            settings.text("StudioCountryCode"), settings.text("StudioLocale"),
                            settings.bool("UseRegionCurrency"), settings.bool("SubsInRed"));
                }
                return response;
            }
        };
    }

    public static class LocationSettingsResponse extends BaseMindBodyResponse {

        private LocationMBOSettings locationSettings;

        public LocationMBOSettings getLocationSettings() {
            return locationSettings;
        }
    }
}
