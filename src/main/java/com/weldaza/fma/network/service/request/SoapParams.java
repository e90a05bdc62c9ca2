/*
 * Accumulates SOAP parameter elements in one StringBuilder through chained calls. Text is written
 * in the order the calls are made, and toString hands the result to a request constructor. Dates
 * are converted with XmlBinder.format before SoapEnvelope.element writes them, so outgoing dates
 * use the same pattern that answers are parsed with.
 */
package com.weldaza.fma.network.service.request;

import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;

import java.util.Date;

/**
 * Writes the parameter elements of the schedule's SOAP requests.
 */
final class SoapParams {

    /**
     * Prefix for SOAPAction values; each request appends its action name to it.
     */
    static final String ACTION_BASE = "http://clients.mindbodyonline.com/api/0_5/";

    private final StringBuilder xml = new StringBuilder();

    SoapParams add(String name, Object value) {
        // Only a Date is converted here; every other value, null included, goes to
        // SoapEnvelope.element unchanged.
        xml.append(SoapEnvelope.element(name, value instanceof Date ? XmlBinder.format((Date) value) : value));
        return this;
    }

    /** A list element: {@code <ClassIDs><int>1</int><int>2</int></ClassIDs>}. */
    SoapParams addList(String name, String itemName, Object[] values) {
        // A null array writes nothing, not even the wrapper, while an empty array writes an empty
        // wrapper element.
        if (values != null) {
            xml.append('<').append(name).append('>');
            for (Object value : values) {
                xml.append(SoapEnvelope.element(itemName, value));
            }
            xml.append("</").append(name).append('>');
        }
        return this;
    }

    /** The signed-in member's client id at the studio, when there is one. */
    SoapParams addClientId(String name) {
        Application app = Application.getInstance();
        // With no Application instance the id is null, and add receives null as the value.
        String clientId = app == null ? null : app.getCredentialsManager().getClientId();
        return add(name, clientId);
    }

    SoapParams addRaw(String elements) {
        xml.append(elements);
        return this;
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}
