package com.weldaza.fma.model;

/**
 * The SOAP answer to GetClientAccountBalances: the client with the balance of their account.
 */
public class GetClientAccountBalancesResponse extends BaseMindBodyResponse {

    private Client client;

    /** The client asked for, or null when the studio returned none. */
    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }
}
