// Stand-in for the stravazpot Strava client, which no registry serves: the format of an uploaded
// file.
package com.sweetzpot.stravazpot.upload.model;

public enum DataType {
    GPX("gpx");

    private final String mRawValue;

    DataType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The data_type value Strava expects.
     */
    @Override
    public String toString() {
        return mRawValue;
    }
}
