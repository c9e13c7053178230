package com.pririlio.onconnect.apiexternal.data.model;

/**
 * An activity in the form every external API builder reads: start date, name, sport and one
 * track of points.
 */
public class APIActivity {

    /*            ATTRIBUTES             */
    // Start time in milliseconds since the epoch
    private long date;
    private String name;
    private APIActivityList type;
    private APITrack track;

    public APIActivity(){
        // The track is made here and has no setter, so getTrack never returns null and points are
        // added to it in place.
        track = new APITrack();
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public APIActivityList getType() {
        return type;
    }

    public void setType(APIActivityList type) {
        this.type = type;
    }

    public APITrack getTrack() {
        return track;
    }
}
