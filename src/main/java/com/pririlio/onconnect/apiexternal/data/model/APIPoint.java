/*
 * Holds one sampled point of an activity (time, position, elevation, heart rate, cadence, distance
 * and calories) behind plain getters and setters. Every field starts at the NONE sentinel, so a
 * reader can tell which measurements were never set.
 */
package com.pririlio.onconnect.apiexternal.data.model;

import android.util.Log;

public class APIPoint {

    /*        CONSTANTS        */
    private static final String TAG = APIPoint.class.getSimpleName();
    /**
     * Sentinel for an unset value. -123456 is exactly representable as a float, so latitude ==
     * NONE still compares true after the int is widened.
     */
    public static final int NONE = -123456;

    /*            ATTRIBUTES             */
    private long time;
    private float latitude;
    private float longitude;
    private float elevation;
    private long heartrate;
    private int cadence;
    private long distance;
    private long caloriesBurnt;

    /**
     * Assigning NONE to the float fields stores -123456.0f, while the long and int fields keep
     * -123456.
     */
    public APIPoint(){
        time = NONE;
        latitude = NONE;
        longitude = NONE;
        elevation = NONE;
        heartrate = NONE;
        cadence = NONE;
        distance = NONE;
        caloriesBurnt = NONE;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public long getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(long heartrate) {
        // Logs each heart-rate value at debug level before storing it; no other setter logs.
        Log.d(TAG, "LOG : set heart rate : " + heartrate);

        this.heartrate = heartrate;
    }

    public int getCadence() {
        return cadence;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getCaloriesBurnt() {
        return caloriesBurnt;
    }

    public void setCaloriesBurnt(long caloriesBurnt) {
        this.caloriesBurnt = caloriesBurnt;
    }
}
