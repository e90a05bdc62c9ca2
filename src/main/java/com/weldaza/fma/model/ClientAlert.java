package com.weldaza.fma.model;

/**
 * A message the studio shows its clients.
 */
public class ClientAlert {

    private final String message;

    public ClientAlert(String message) {
        this.message = message;
    }
}
