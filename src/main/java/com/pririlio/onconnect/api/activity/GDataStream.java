/*
 * Keeps the ordered list of measures for an activity and makes it Parcelable and cloneable. A
 * one-byte flag records whether the list exists, so null and empty lists both come back as they
 * were.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GDataStream implements Parcelable, Cloneable {


    private List<GMeasure> mMeasures;

    public GDataStream(){
        mMeasures = new ArrayList<>();
    }


    public void addMeasure(GMeasure measure){
        this.mMeasures.add(measure);
    }

    public List<GMeasure> getMeasures() {
        return mMeasures;
    }

    public void setMeasures(List<GMeasure> measures) {
        mMeasures = measures;
    }

    protected GDataStream(Parcel in) {
        // 0x01 means a list follows. For example, an empty list writes 0x01 then a zero-length
        // list and reads back as an empty ArrayList, while null writes only 0x00.
        if (in.readByte() == 0x01) {
            mMeasures = new ArrayList<GMeasure>();
            in.readList(mMeasures, GMeasure.class.getClassLoader());
        } else {
            mMeasures = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mMeasures == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mMeasures);
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same measure list and adding to
     * one adds to both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GDataStream> CREATOR = new Creator<GDataStream>() {
        @Override
        public GDataStream createFromParcel(Parcel in) {
            return new GDataStream(in);
        }

        @Override
        public GDataStream[] newArray(int size) {
            return new GDataStream[size];
        }
    };

    public GMeasure getAvg() {
        return null;
    }

    public GMeasure getMax() {
        return null;
    }

    public GMeasure getMin() {
        return null;
    }
}
