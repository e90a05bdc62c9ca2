/*
 * Plain checked exception with an optional message and no other state.
 */
package com.weldaza.fma.error;

public class AuthException extends Exception {

    public AuthException(){}

    public AuthException(String message){
        super(message);
    }

}
