package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooms and equipment free for an appointment of one session type at one time.
 */
public class GetResourcesResponse extends BaseMindBodyResponse {

    private List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
