/*
 * Holds a studio's app switches as read-only values: there are no setters or constructor, so the
 * fields keep whatever the building code put in them. Primitive boolean fields read false when
 * never set. The Boolean, Integer and Float fields read null when never set, so callers must check
 * them for null before unboxing.
 */
package com.weldaza.fma.model;

import com.google.zxing.BarcodeFormat;

/**
 * What a studio has switched on in its branded app.
 */
public class GymSettings {

    private boolean androidEnabled;
    private boolean allowEditProfile;
    /**
     * A ZXing barcode format. It is null when not set, so any code that draws a barcode with it
     * must handle that case.
     */
    private BarcodeFormat barcodeType;
    /**
     * Boxed, so null stays distinct from false; using the getter's result directly in an if
     * condition throws NullPointerException when it is null.
     */
    private Boolean disableAddToCalendar;
    private boolean disableForgotPassword;
    private boolean enableBuyServicesTab;
    private boolean enableCreateAccount;
    private boolean enableLiveEdit;
    private String feedbackEmail;
    private Boolean groupAppointmentsPrograms;
    private boolean hideFacebookLogin;
    private boolean hideMembershipProfileInfo;
    private boolean hideScheduleFilter;
    private boolean hideUserPhoto;
    /**
     * Both values are boxed and may be null; assigning either one to an int or float without a
     * check throws NullPointerException.
     */
    private Integer selfCheckinAlarmMin;
    private Float selfCheckinRadius;
    private boolean showWorkshopsInClassesTab;
    private Boolean allowMobileSignup;
    private Boolean allowWorkshopsSignUp;
    private boolean instructorNameAvailable;
    private boolean recurringReservations;

    public boolean isAndroidEnabled() {
        return androidEnabled;
    }

    public boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    public BarcodeFormat getBarcodeType() {
        return barcodeType;
    }

    public Boolean getDisableAddToCalendar() {
        return disableAddToCalendar;
    }

    public boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }

    public boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    public boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public boolean getEnableLiveEdit() {
        return enableLiveEdit;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public Boolean getGroupAppointmentsPrograms() {
        return groupAppointmentsPrograms;
    }

    public boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public boolean getHideMembershipProfileInfo() {
        return hideMembershipProfileInfo;
    }

    public boolean getHideScheduleFilter() {
        return hideScheduleFilter;
    }

    public boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    public Integer getSelfCheckinAlarmMin() {
        return selfCheckinAlarmMin;
    }

    public Float getSelfCheckinRadius() {
        return selfCheckinRadius;
    }

    public boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    /**
     * Returns a boxed Boolean despite its is- prefix, so the result may be null, and the same
     * holds for isAllowWorkshopsSignUp.
     */
    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public Boolean isAllowWorkshopsSignUp() {
        return allowWorkshopsSignUp;
    }

    public boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public boolean isRecurringReservations() {
        return recurringReservations;
    }
}
