// Stand-in for the maker's domain model: a studio's liability release settings.
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class LiabilityRelease implements Parcelable {

    private boolean requireInConsumerMode;

    public boolean isRequireInConsumerMode() {
        return requireInConsumerMode;
    }

    // The release's text (HTML), shown on the form and the signature screen; handed between
    // screens as a Parcelable
    private String text;

    public LiabilityRelease() {
    }

    protected LiabilityRelease(Parcel in) {
        requireInConsumerMode = in.readByte() != 0;
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    public static final Creator<LiabilityRelease> CREATOR = new Creator<LiabilityRelease>() {
        @Override
        public LiabilityRelease createFromParcel(Parcel in) {
            return new LiabilityRelease(in);
        }

        @Override
        public LiabilityRelease[] newArray(int size) {
            return new LiabilityRelease[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (requireInConsumerMode ? 1 : 0));
        dest.writeString(text);
    }
}
