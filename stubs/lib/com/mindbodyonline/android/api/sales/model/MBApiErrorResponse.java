// Stand-in for the sales API's error model: one entry of the JSON error array.
package com.mindbodyonline.android.api.sales.model;

public class MBApiErrorResponse {

    private String Code;
    private String Message;

    public String getCode() {
        return Code;
    }
}
