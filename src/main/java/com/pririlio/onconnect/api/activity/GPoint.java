/*
 * Holds one sampled point of a track (elapsed time, latitude, longitude, elevation) and lets
 * Android copy it through a Parcel. writeToParcel writes the four fields in a fixed order (int,
 * float, float, int), and the Parcel constructor reads them back in exactly that order. Both
 * methods must therefore change together. CREATOR is what the Parcelable machinery calls to
 * rebuild points and arrays of points.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class GPoint implements Parcelable {
    private int mElapsed_time;
    private float mLatitude;
    private float mLongitude;
    private int mElevation;

    public GPoint(int elapsed_time, float latitude, float longitude, int elevation) {
        mElapsed_time = elapsed_time;
        mLatitude = latitude;
        mLongitude = longitude;
        mElevation = elevation;
    }

    /**
     * Leaves every field at zero until the setters are called.
     */
    public GPoint() {
    }

    public int getElapsedTime() {
        return mElapsed_time;
    }

    public void setElapsedTime(int elapsed_time) {
        mElapsed_time = elapsed_time;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float latitude) {
        mLatitude = latitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float longitude) {
        mLongitude = longitude;
    }

    public int getElevation() {
        return mElevation;
    }

    public void setElevation(int elevation) {
        mElevation = elevation;
    }

    /**
     * The reads must mirror writeToParcel field for field; a mismatched order would still read
     * without error but yield wrong values.
     */
    protected GPoint(Parcel in) {
        mElapsed_time = in.readInt();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        mElevation = in.readInt();
    }

    public static final Creator<GPoint> CREATOR = new Creator<GPoint>() {
        @Override
        public GPoint createFromParcel(Parcel in) {
            return new GPoint(in);
        }

        @Override
        public GPoint[] newArray(int size) {
            return new GPoint[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mElapsed_time);
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);
        dest.writeInt(mElevation);
    }
}
