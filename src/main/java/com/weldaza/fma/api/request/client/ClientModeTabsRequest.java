/*
 * Fetches the names of the studio's client schedule tabs with a parameterless SiteService
 * GetClientModeTabs SOAP call. The overrides give the SOAPAction header, a session-only body and a
 * parser. The parser reads status from GetClientModeTabsResult, then adds the text of each Tab
 * under MboTabs to the response list in document order.
 */
package com.weldaza.fma.api.request.client;

import com.android.volley.Response;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.soap.MindBodySoapRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the schedule tabs the studio shows its clients.
 */
public class ClientModeTabsRequest extends MindBodySoapRequest<Void, ClientModeTabsRequest.ClientModeTabsResponse> {

    private static final String ACTION = "GetClientModeTabs";

    public ClientModeTabsRequest(Response.ErrorListener errorListener, Response.Listener<ClientModeTabsResponse> listener) {
        // Null params match the Void parameter type, since nothing but the session goes in the
        // body.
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
    protected ResponseParser<ClientModeTabsResponse> createParser() {
        return new ResponseParser<ClientModeTabsResponse>() {
            @Override
            public String getRootTag() {
                // The parser looks for "GetClientModeTabsResult".
                return ACTION + "Result";
            }

            @Override
            public ClientModeTabsResponse parse(XmlNode result) {
                ClientModeTabsResponse response = readStatus(result, new ClientModeTabsResponse());
                XmlNode tabs = result.child("MboTabs");
                // When MboTabs is absent the list stays empty, so callers need no null check.
                if (tabs != null) {
                    for (XmlNode tab : tabs.children("Tab")) {
                        // Each Tab element's own text is taken whole, not a child element's.
                        response.mboTabs.add(tab.getText());
                    }
                }
                return response;
            }
        };
    }

    public static class ClientModeTabsResponse extends BaseMindBodyResponse {

        private final List<String> mboTabs = new ArrayList<>();

        public List<String> getMboTabs() {
            return mboTabs;
        }
    }
}
