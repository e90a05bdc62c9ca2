package com.weldaza.fma.model;

import java.util.Date;
import java.util.List;

/**
 * A scheduled class as the Connect API returns it.
 */
public class ClassData {

    public enum ClassState {
        AVAILABLE, NOT_AVAILABLE, CANCELED, FULL, RESERVED, HAS_WAITLIST
    }

    private Integer id;
    private int classScheduleId;
    private Location location;
    private Staff staff;
    private Resource resource;
    private WaitlistEntry waitlistEntry;
    private ClassState classState;
    private ClassDescription classDescription;
    private Date startDateTime;
    private Date endDateTime;
    private Integer webCapacity;
    private Integer webBooked;
    private List<Visit> visits;

    public Integer getId() {
        return id;
    }

    public int getClassScheduleId() {
        return classScheduleId;
    }

    public Location getLocation() {
        return location;
    }

    public Staff getStaff() {
        return staff;
    }

    public Resource getResource() {
        return resource;
    }

    public WaitlistEntry getWaitlistEntry() {
        return waitlistEntry;
    }

    public ClassState getClassState() {
        return classState;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Integer getWebCapacity() {
        return webCapacity;
    }

    public Integer getWebBooked() {
        return webBooked;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    /** The room a class is held in. */
    public static class Resource {

        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
