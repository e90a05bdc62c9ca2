/*
 * Plain checked exception offering a no-argument or message-only constructor.
 */
package com.weldaza.fma.error;

public class ResponseException extends Exception{
    public ResponseException(){}

    public ResponseException(String message){
        super(message);
    }
}
