package com.pririlio.onconnect.apiexternal.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The named list of points of an activity, in the order they were added.
 */
public class APITrack {

    /*            ATTRIBUTES             */
    private String name;
    private List<APIPoint> points;

    public APITrack(){
        points = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<APIPoint> getPoints() {
        // This is the live list, not a copy. It is made once in the constructor and never
        // replaced, so it is never null.
        return points;
    }

    public void addPoint(APIPoint point) {
        points.add(point);
    }
}
