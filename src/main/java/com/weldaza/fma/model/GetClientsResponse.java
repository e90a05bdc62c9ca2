package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a client look-up: the client records found.
 */
public class GetClientsResponse extends BaseMindBodyResponse {

    private List<Client> clients = new ArrayList<>();

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    /** The client found, or null when there is none. */
    public Client getClient() {
        return clients == null || clients.isEmpty() ? null : clients.get(0);
    }
}
