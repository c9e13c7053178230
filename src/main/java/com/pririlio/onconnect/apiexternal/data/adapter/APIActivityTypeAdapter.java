package com.pririlio.onconnect.apiexternal.data.adapter;

import com.pririlio.onconnect.apiexternal.data.model.APIActivityList;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for translating external activity values into APIActivityList; subclasses fill
 * activityMapper in map().
 */
public abstract class APIActivityTypeAdapter<T> {

    /*        ATTRIBUTES         */
    // Map the external API data to their enum type
    protected Map<T, APIActivityList> activityMapper;

    /*     CONSTRUCTOR     */
    public APIActivityTypeAdapter(){
        activityMapper = new HashMap<>();
        // map() runs from the constructor, before any subclass field initializers, so
        // implementations must not rely on their own fields.
        map();
    }

    /**
     * Populate the mapper
     */
    public abstract void map();

    /*      METHOD     */
    /**
     * Get the APIActivityList for the external API data
     * @param activity The input data
     * @return The enum value
     */
    public APIActivityList get(T activity){
        // Returns null for any input not registered in map().
        return activityMapper.get(activity);
    }
}
