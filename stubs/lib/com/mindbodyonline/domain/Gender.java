// Stand-in for the maker's domain library: the genders a member can give, with the API's name and the label shown.
package com.mindbodyonline.domain;

import com.weldaza.mightypilates.R;

public enum Gender {
    Female("Female", R.string.gender_female),
    Male("Male", R.string.gender_male);

    private final String apiString;
    private final int displayResource;

    Gender(String apiString, int displayResource) {
        this.apiString = apiString;
        this.displayResource = displayResource;
    }

    public String getApiString() {
        return apiString;
    }

    public int getDisplayResource() {
        return displayResource;
    }
}
