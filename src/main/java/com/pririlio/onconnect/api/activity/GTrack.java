/*
 * Wraps an ordered list of GPoint so the whole track can be sent through a Parcel. writeToParcel
 * writes a marker byte first: 0x00 for a null list, or 0x01 followed by the list. The Parcel
 * constructor reads that byte to bring back either null or a filled list.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GTrack implements Parcelable {
    private ArrayList<GPoint> mListPoint;

    /**
     * Keeps the given list itself, so later changes made through the caller's reference show up
     * here.
     */
    public GTrack(ArrayList<GPoint> listPoint) {
        mListPoint = listPoint;
    }

    public GTrack() {
    }

    public ArrayList<GPoint> getListPoint() {
        return mListPoint;
    }

    public void setListPoint(ArrayList<GPoint> listPoint) {
        mListPoint = listPoint;
    }

    /**
     * Throws NullPointerException when the list is null, as it is after the no-argument
     * constructor or setListPoint(null).
     */
    public void addValue(GPoint point) {
        mListPoint.add(point);
    }

    protected GTrack(Parcel in) {
        if (in.readByte() == 0x01) {
            mListPoint = new ArrayList<GPoint>();
            // The GPoint class loader lets readList find GPoint and rebuild each element through
            // its CREATOR.
            in.readList(mListPoint, GPoint.class.getClassLoader());
        } else {
            mListPoint = null;
        }
    }

    public static final Creator<GTrack> CREATOR = new Creator<GTrack>() {
        @Override
        public GTrack createFromParcel(Parcel in) {
            return new GTrack(in);
        }

        @Override
        public GTrack[] newArray(int size) {
            return new GTrack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mListPoint == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListPoint);
        }
    }
}
