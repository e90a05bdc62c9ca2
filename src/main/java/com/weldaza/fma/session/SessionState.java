package com.weldaza.fma.session;

/**
 * The studio a SOAP request is made for.
 */
public interface SessionState {

    String getSiteid();
}
