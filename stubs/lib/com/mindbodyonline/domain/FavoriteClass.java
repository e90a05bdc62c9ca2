// Stand-in for the maker's domain model: a class as the class search returns it.
package com.mindbodyonline.domain;

import android.os.Parcelable;

public class FavoriteClass extends ClassTypeObject {

    // A class of another region's studio (its payment status is checked separately)
    private boolean crossRegional;

    public boolean isCrossRegional() {
        return crossRegional;
    }

    public static final Parcelable.Creator<FavoriteClass> CREATOR = creator(FavoriteClass.class);
}
