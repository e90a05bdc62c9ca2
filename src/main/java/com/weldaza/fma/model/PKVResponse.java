package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What every Perkville answer carries: whether the call succeeded and, if not, its errors.
 */
public class PKVResponse {

    private boolean success;
    private List<PKVErrorCode> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }
}
