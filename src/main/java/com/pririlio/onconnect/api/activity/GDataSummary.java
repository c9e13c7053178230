/*
 * Holds the list of summary values for an activity and parcels it with a presence byte ahead of
 * the list, so a null list reads back as null rather than empty.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GDataSummary implements Parcelable {


    /**
     * addValue throws NullPointerException if this list was set to null, either through
     * setListValue or by reading a parcel whose flag byte was 0x00.
     */
    private List<GValue> mListValue;
    public GDataSummary(){
        mListValue = new ArrayList<>();
    }


    public void addValue(GValue value){
        this.mListValue.add(value);
    }

    public List<GValue> getListValue() {
        return mListValue;
    }

    public void setListValue(List<GValue> listValue) {
        mListValue = listValue;
    }

    protected GDataSummary(Parcel in) {
        if (in.readByte() == 0x01) {
            mListValue = new ArrayList<GValue>();
            // The GValue class loader lets readList find the classes of the elements it reads.
            in.readList(mListValue, GValue.class.getClassLoader());
        } else {
            mListValue = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mListValue == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListValue);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GDataSummary> CREATOR = new Creator<GDataSummary>() {
        @Override
        public GDataSummary createFromParcel(Parcel in) {
            return new GDataSummary(in);
        }

        @Override
        public GDataSummary[] newArray(int size) {
            return new GDataSummary[size];
        }
    };
}
