package com.weldaza.fma.api.service.soap.parser;

import com.weldaza.fma.session.SessionState;

/**
 * Writes the SOAP envelope of a request: the action's element with the studio's source credentials
 * followed by the request's own parameters.
 */
public final class SoapEnvelope {

    public static final String NAMESPACE = "http://clients.mindbodyonline.com/api/0_5";

    private SoapEnvelope() {
    }

    /** @param parameters the request's parameter elements, already escaped */
    public static String build(String action, SessionState session, String parameters) {
        String siteId = session == null || session.getSiteid() == null ? "" : escape(session.getSiteid());
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + action + " xmlns=\"" + NAMESPACE + "\"><Request>"
                + "<SourceCredentials><SiteIDs><int>" + siteId + "</int></SiteIDs></SourceCredentials>"
                + parameters
                + "</Request></" + action + "></soap:Body></soap:Envelope>";
    }

    /** One element, its value escaped; nothing for a null value. */
    public static String element(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    public static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
