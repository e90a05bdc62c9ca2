package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The client fields the studio requires (for example "AddressLine1", "BirthDate", "EmergContact").
 */
public class GetRequiredClientFieldsResponse extends BaseMindBodyResponse {

    private List<String> requiredClientFields = new ArrayList<>();

    public List<String> getRequiredClientFields() {
        return requiredClientFields;
    }

    public void setRequiredClientFields(List<String> requiredClientFields) {
        this.requiredClientFields = requiredClientFields;
    }
}
