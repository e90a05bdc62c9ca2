package com.weldaza.fma.model;

/**
 * The studio's "live edit" booking page: the label of its booking button and the page's address.
 */
public class GymLiveEdit {

    private String buttonName;
    private String scheduleDirectURL;

    public String getButtonName() {
        return buttonName;
    }

    public String getScheduleDirectURL() {
        return scheduleDirectURL;
    }
}
