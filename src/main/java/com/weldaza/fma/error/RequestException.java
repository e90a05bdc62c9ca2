/*
 * Plain checked exception holding at most a message, without any cause.
 */
package com.weldaza.fma.error;

public class RequestException extends Exception {

    public RequestException(){}

    public RequestException(String message){
        super(message);
    }

}
