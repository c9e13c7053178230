/*
 * Groups everything known about one recorded activity: the device it came from, its header,
 * summary values, time-stamped measures and track points. The empty constructor creates empty
 * containers so addMeasure, addDataSummary and addGPoint can be called at once. The full
 * constructor takes the parts as given. The object can cross process boundaries as a Parcelable by
 * writing each part with writeValue and reading it back in the same order.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.Log;

import java.util.ArrayList;

public class GActivity implements Parcelable {
    private static final String TAG = GActivity.class.getSimpleName();

    private int mActivityId;
    private GDeviceInfo mDeviceInfo;
    private GActivityHeader mActivityheader;
    private GDataSummary mDataSummary;
    private GDataStream mDataStreams;
    /**
     * A second stream slot kept beside mDataStreams; it starts as null with either constructor and
     * is set only through setOriginalDataStreams.
     */
    private GDataStream mOriginalDataStreams;
    private GTrack mTracks;


    /**
     * mDeviceInfo is left null here and must be set through setDeviceInfo if needed; mActivityId
     * starts at 0.
     */
    public GActivity() {
        mActivityheader = new GActivityHeader();
        mDataSummary = new GDataSummary();
        mDataStreams = new GDataStream();
        mTracks = new GTrack(new ArrayList<GPoint>());
    }


    /**
     * Parts are stored as passed, so a null part here makes the matching add method throw
     * NullPointerException later.
     */
    public GActivity(GDeviceInfo deviceInfo, GActivityHeader activityHeader, GDataSummary dataSummary, GDataStream dataStreams, GTrack tracks,int id) {
        Log.d(TAG, "LOG : GActivity - set device info.") ;
        mDeviceInfo = deviceInfo;
        mActivityheader = activityHeader;
        mDataSummary = dataSummary;
        mDataStreams = dataStreams;
        mTracks = tracks;
        mActivityId = id;
    }

    public int getActivityId() {
        return mActivityId;
    }

    public void setActivityId(int mActivityId) {
        this.mActivityId = mActivityId;
    }

    public GDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(GDeviceInfo deviceInfo) {
        Log.d(TAG, "LOG : setDeviceInfo - set device info method called.") ;
        mDeviceInfo = deviceInfo;
    }

    public GActivityHeader getActivityheader() {
        return mActivityheader;
    }

    public void setActivityheader(GActivityHeader activityheader) {
        mActivityheader = activityheader;
    }

    public GDataSummary getDataSummary() {
        return mDataSummary;
    }

    public void setDataSummaries(GDataSummary dataSummary) {
        mDataSummary = dataSummary;
    }

    public GDataStream getDataStreams() {
        return mDataStreams;
    }

    public void setDataStreams(GDataStream dataStreams) {
        mDataStreams = dataStreams;
    }

    public GDataStream getOriginalDataStreams() {
        return mOriginalDataStreams;
    }

    public void setOriginalDataStreams(GDataStream originalDataStreams) {
        mOriginalDataStreams = originalDataStreams;
    }

    /**
     * Delegates to the current stream object, so measures go into whatever stream setDataStreams
     * last installed.
     */
    public void addMeasure(GMeasure value){
        mDataStreams.addMeasure(value);
    }

    public void addDataSummary(GValue value){
        mDataSummary.addValue(value);
    }

    public void addGPoint(GPoint gPoint){
        mTracks.addValue(gPoint);
    }

    public GTrack getTracks() {
        return mTracks;
    }

    public void setTracks(GTrack tracks) {
        mTracks = tracks;
    }

    /**
     * writeValue and readValue tag each part with its type and allow null parts, and each class
     * loader argument lets the matching creator be found. The read order must mirror
     * writeToParcel, with tracks coming before the summary.
     */
    protected GActivity(Parcel in) {
        mActivityId = in.readInt();
        Log.d(TAG, "LOG : GActivity - parsing device info.") ;
        mDeviceInfo = (GDeviceInfo) in.readValue(GDeviceInfo.class.getClassLoader());
        mActivityheader = (GActivityHeader) in.readValue(GActivityHeader.class.getClassLoader());
        mTracks = (GTrack) in.readValue(GTrack.class.getClassLoader());
        mDataSummary = (GDataSummary) in.readValue(GDataSummary.class.getClassLoader());
        mDataStreams = (GDataStream) in.readValue(GDataStream.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mActivityId);
        dest.writeValue(mDeviceInfo);
        dest.writeValue(mActivityheader);
        dest.writeValue(mTracks);
        dest.writeValue(mDataSummary);
        dest.writeValue(mDataStreams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GActivity> CREATOR = new Creator<GActivity>() {
        @Override
        public GActivity createFromParcel(Parcel in) {
            return new GActivity(in);
        }

        @Override
        public GActivity[] newArray(int size) {
            return new GActivity[size];
        }
    };
}
