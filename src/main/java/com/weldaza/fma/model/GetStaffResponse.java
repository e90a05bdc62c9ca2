package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GetStaff: the studio's staff members (for the schedule, its class instructors).
 */
public class GetStaffResponse extends BaseMindBodyResponse {

    private List<Staff> staffMembers = new ArrayList<>();

    public List<Staff> getStaffMembers() {
        return staffMembers;
    }

    public void setStaffMembers(List<Staff> staffMembers) {
        this.staffMembers = staffMembers;
    }
}
