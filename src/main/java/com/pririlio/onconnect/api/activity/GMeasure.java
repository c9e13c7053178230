/*
 * Pairs an elapsed time with the list of values measured at that moment, and can parcel itself and
 * look up its elevation value. The parcel holds the time first, then a presence byte and, when
 * that byte is 0x01, the value list.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririlio.onconnect.api.protocol.ProtocolUtils;

import java.util.ArrayList;
import java.util.List;

public class GMeasure implements Parcelable, Cloneable {

    private int mElapsed_time;
    private List<GValue> mListValue;

    public GMeasure(){
        super();
        mListValue = new ArrayList<>();
    }
    
    /**
     * The value list starts empty with either constructor; with the no-argument constructor the
     * elapsed time is 0.
     */
    public GMeasure(int elapsedTime){
    	mElapsed_time = elapsedTime;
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

    public int getElapsedTime() {
        return mElapsed_time;
    }

    public void setElapsedTime(int time) {
        mElapsed_time = time;
    }

    /**
     * Must read the time before the flag byte because writeToParcel writes them in that order.
     */
    protected GMeasure(Parcel in) {
        mElapsed_time = in.readInt();
        if (in.readByte() == 0x01) {
            mListValue = new ArrayList<GValue>();
            in.readList(mListValue, GValue.class.getClassLoader());
        } else {
            mListValue = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mElapsed_time);
        if (mListValue == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListValue);
        }
    }

    // Returns the first value whose id is 14 (elevation), or null
    public GValue getCurrentElevation() {
        // A list left null by setListValue, or by a parcel flag of 0x00, is checked here so the
        // lookup returns null instead of throwing.
        if(mListValue!=null){
            for(GValue value:mListValue){
                if(value.getId()==ProtocolUtils.CURRENT_ELEVATION)
                    return value;
            }
            return null;
        }else{
            return null;
        }
    }

    /**
     * Shallow copy: the clone has its own elapsed time but shares the same value list object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GMeasure> CREATOR = new Creator<GMeasure>() {
        @Override
        public GMeasure createFromParcel(Parcel in) {
            return new GMeasure(in);
        }

        @Override
        public GMeasure[] newArray(int size) {
            return new GMeasure[size];
        }
    };
}
