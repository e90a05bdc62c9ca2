// Stand-in for the maker's domain model: an enrolment (a series of sessions).
package com.mindbodyonline.domain;

import android.os.Parcelable;

public class Enrollment extends ClassTypeObject {

    // Keeps the enrolment an Enrollment when it travels in a Bundle
    public static final Parcelable.Creator<Enrollment> CREATOR = creator(Enrollment.class);
}
