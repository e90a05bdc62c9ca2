// Stand-in for the maker's domain model: an instructor.
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.weldaza.fma.views.dialogs.MultiChoiceDialogFragment;

import java.io.Serializable;

public class Staff implements Parcelable, Serializable, MultiChoiceDialogFragment.NamedItem {

    private final long id;
    private final String name;
    private final String imageUrl;
    private final String bio;
    private final String gender;

    public Staff(long id, String name, String firstName, String imageUrl, String bio, String lastName,
                 String email, String gender) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.bio = bio;
        this.gender = gender;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public String getGender() {
        return gender;
    }

    // The instructor filter (a named, serializable item) and the instructor profile
    public CharSequence getFormattedBio() {
        return bio == null ? "" : Html.fromHtml(bio);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Staff && ((Staff) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static final Parcelable.Creator<Staff> CREATOR = new Parcelable.Creator<Staff>() {
        @Override
        public Staff createFromParcel(Parcel source) {
            return new Staff(source.readLong(), source.readString(), null, source.readString(),
                    source.readString(), null, null, source.readString());
        }

        @Override
        public Staff[] newArray(int size) {
            return new Staff[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(bio);
        dest.writeString(gender);
    }
}
