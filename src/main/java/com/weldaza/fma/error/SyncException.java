/*
 * Plain checked exception with an optional message and no fields.
 */
package com.weldaza.fma.error;

public class SyncException extends Exception {

    public SyncException(){}

    public SyncException(String message){
        super(message);
    }

}
