// Stand-in for the stravazpot Strava client, which no registry serves: the sport of an uploaded
// activity.
package com.sweetzpot.stravazpot.upload.model;

public enum UploadActivityType {
    RIDE("ride"),
    RUN("run"),
    SWIM("swim"),
    HIKE("hike"),
    WALK("walk"),
    ALPINE_SKI("alpineski"),
    BACKCOUNTRY_SKI("backcountryski"),
    EBIKE_RIDE("ebikeride"),
    ICE_SKATE("iceskate"),
    INLINE_SKATE("inlineskate"),
    KITE_SURF("kitesurf"),
    NORDIC_SKI("nordicski"),
    ROLLER_SKI("rollerski"),
    SNOWBOARD("snowboard"),
    SNOWSHOE("snowshoe"),
    VIRTUAL_RIDE("virtualride"),
    WINDSURF("windsurf"),
    WORKOUT("workout");

    private final String mRawValue;

    UploadActivityType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The activity_type value Strava expects.
     */
    @Override
    public String toString() {
        return mRawValue;
    }
}
