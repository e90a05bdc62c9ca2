package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways the studio lets a new client say how they heard of it.
 */
public class GetClientReferralTypesResponse extends BaseMindBodyResponse {

    private List<String> clientReferralTypes = new ArrayList<>();

    public List<String> getClientReferralTypes() {
        return clientReferralTypes;
    }

    public void setClientReferralTypes(List<String> clientReferralTypes) {
        this.clientReferralTypes = clientReferralTypes;
    }
}
