/*
 * Describes one activity's header: its name, start date, duration, distance, sport and device ids,
 * coaching identifiers, data point count, indoor or outdoor mode and two cumulative counters.
 * Values are set through the constructor or setters with no checks. The class writes itself to a
 * Parcel and reads itself back field by field.
 */
package com.pririlio.onconnect.api.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririlio.onconnect.api.utils.Log;

import java.util.Date;

public class GActivityHeader implements Parcelable {
    private static final String TAG = GActivityHeader.class.getSimpleName() ;

    /**
     * Values for mode; because mode defaults to 0, a header that never calls setMode reports
     * MODE_OUTDOOR.
     */
    public static final int MODE_OUTDOOR = 0;
    public static final int MODE_INDOOR = 1;

    private String name;
    private Date date;
    private int duration;
    /**
     * Stored as a long, unlike the other numeric fields, and written with writeLong so it keeps
     * its full width in the parcel.
     */
    private long distance;
    private int sport_id;
    private int device_id;
    private String coaching_program_id;
    private String coaching_session_id;
    private int totalDataPoint;

    /**
     * mode, cumulMinus and cumulPlus are set only through their setters; neither constructor
     * touches them.
     */
    private int mode ;
    private int cumulMinus ;
    private int cumulPlus ;

    /**
     * Leaves distance, totalDataPoint, mode, cumulMinus and cumulPlus at 0, so a header built here
     * and parcelled sends those zeros.
     */
    public GActivityHeader(String name, Date date, int duration, int sportId, int deviceId, String coachingProgramId, String coachingSessionId){
        this.name = name;
        this.date = date;
        this.duration = duration;
        sport_id = sportId;
        device_id = deviceId;
        coaching_program_id = coachingProgramId;
        coaching_session_id = coachingSessionId;
    }

    /**
     * Every field stays at its default: null for name, date and the coaching ids, 0 for the
     * numbers.
     */
    public GActivityHeader(){

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSportId() {
        return sport_id;
    }

    public void setSportId(int sportId) {
        sport_id = sportId;
    }

    public int getDeviceId() {
        return device_id;
    }

    public void setDeviceId(int deviceId) {
        device_id = deviceId;
    }

    public String getCoachingProgramId() {
        return coaching_program_id;
    }

    public void setCoachingProgramId(String coachingProgramId) {
        coaching_program_id = coachingProgramId;
    }

    public String getCoachingSessionId() {
        return coaching_session_id;
    }

    public void setCoachingSessionId(String coachingSessionId) {
        coaching_session_id = coachingSessionId;
    }

    public int getTotalDataPoint() {
        return totalDataPoint;
    }

    public void setTotalDataPoint(int totalDataPoint) {
        this.totalDataPoint = totalDataPoint;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getCumulMinus() {
        return cumulMinus;
    }

    public void setCumulMinus(int cumulMinus) {
        this.cumulMinus = cumulMinus;
    }

    public int getCumulPlus() {
        return cumulPlus;
    }

    public void setCumulPlus(int cumulPlus) {
        this.cumulPlus = cumulPlus;
    }

    /**
     * Twelve values are read in the writer's order. Any change to the layout must be made in both
     * methods at once, or later fields read the bytes of earlier ones.
     */
    protected GActivityHeader(Parcel in) {
        name = in.readString();
        // The date travels as epoch milliseconds with -1 meaning no date, matching the writer's
        // null check.
        long tmpDate = in.readLong();
        date = tmpDate != -1 ? new Date(tmpDate) : null;
        duration = in.readInt();
        distance = in.readLong();
        sport_id = in.readInt();
        device_id = in.readInt();
        coaching_program_id = in.readString();
        coaching_session_id = in.readString();
        totalDataPoint = in.readInt();
        mode = in.readInt();
        cumulMinus = in.readInt();
        cumulPlus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeInt(duration);
        dest.writeLong(distance);
        dest.writeInt(sport_id);
        dest.writeInt(device_id);
        dest.writeString(coaching_program_id);
        dest.writeString(coaching_session_id);
        dest.writeInt(totalDataPoint);
        dest.writeInt(mode);
        dest.writeInt(cumulMinus);
        dest.writeInt(cumulPlus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GActivityHeader> CREATOR = new Creator<GActivityHeader>() {
        @Override
        public GActivityHeader createFromParcel(Parcel in) {
        	// Logs each header rebuilt from a parcel through the project's Log class.
        	Log.d(TAG, " new GActivityHeader") ;
            return new GActivityHeader(in);
        }

        @Override
        public GActivityHeader[] newArray(int size) {
            return new GActivityHeader[size];
        }
    };
}
