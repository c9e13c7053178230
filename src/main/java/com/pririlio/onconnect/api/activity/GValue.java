package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One value of an activity: a value id (see ProtocolUtils, e.g. 1 heart rate, 5 distance,
 * 23 kcal, 24 duration) and its integer value.
 */
public class GValue implements Parcelable {

    private int mId;
    /**
     * A long, so large values such as distances in metres keep their full width.
     */
    private long mValue;

    public GValue(int id, long value) {
        mId = id;
        mValue = value;
    }

    /**
     * Id first, then value, in the order writeToParcel uses.
     */
    protected GValue(Parcel in) {
        // Must read in the order writeToParcel writes (int, then long). Changing one side alone
        // misreads every later field.
        mId = in.readInt();
        mValue = in.readLong();
    }

    public int getId() {
        return mId;
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeLong(mValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Needed by Parcelable to rebuild values, e.g. from an ArrayList put in an Intent.
     */
    public static final Creator<GValue> CREATOR = new Creator<GValue>() {
        @Override
        public GValue createFromParcel(Parcel in) {
            return new GValue(in);
        }

        @Override
        public GValue[] newArray(int size) {
            return new GValue[size];
        }
    };
}
