package com.weldaza.fma.api.service.soap.parser;

import com.weldaza.fma.model.BaseMindBodyResponse;

/**
 * Turns the result element of a SOAP answer into a response object.
 */
public abstract class ResponseParser<R> {

    /** The element that holds the result, for example {@code GetClassesResult}. */
    public abstract String getRootTag();

    public abstract R parse(XmlNode result);

    /** Reads the Status, ErrorCode and Message elements every result carries. */
    protected static <T extends BaseMindBodyResponse> T readStatus(XmlNode result, T response) {
        response.setStatus(result.text("Status"));
        response.setErrorCode(result.text("ErrorCode"));
        response.setMessage(result.text("Message"));
        return response;
    }
}
