package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Perkville perk of the studio: either a reward the member redeems for points, or a way to
 * earn points (such as referring a friend).
 */
public class Perk implements Parcelable {

    private long id;
    private String title;
    private String description;
    private int points;
    private boolean redeem;

    public Perk() {
    }

    protected Perk(Parcel in) {
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        points = in.readInt();
        redeem = in.readByte() != 0;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The points the perk costs (a reward) or earns (an earning perk). */
    public int getPoints() {
        return points;
    }

    /** Whether the perk is a reward that is redeemed for points. */
    public boolean isRedeem() {
        return redeem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(points);
        dest.writeByte((byte) (redeem ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Perk> CREATOR = new Creator<Perk>() {
        @Override
        public Perk createFromParcel(Parcel in) {
            return new Perk(in);
        }

        @Override
        public Perk[] newArray(int size) {
            return new Perk[size];
        }
    };
}
