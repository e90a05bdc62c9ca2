package com.weldaza.fma.model;

import com.weldaza.mightypilates.R;

/**
 * The answer to adding or updating a client: the stored record.
 */
public class AddOrUpdateClientResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /** Why the update failed, in words for the member. */
    public int getHumanizedMessageResource() {
        if ("InvalidParameters".equals(getStatus())) {
            return R.string.add_client_invalid_parameters;
        } else if ("FailedAction".equals(getStatus())) {
            return R.string.add_client_failed_action;
        } else if ("InvalidCredentials".equals(getStatus())) {
            return R.string.add_client_invalid_credentials;
        }
        return R.string.add_client_unknown_error;
    }
}
