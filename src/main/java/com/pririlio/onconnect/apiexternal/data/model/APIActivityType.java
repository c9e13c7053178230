package com.pririlio.onconnect.apiexternal.data.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps APIActivityList values to an API-specific type T, falling back to a default for unmapped
 * activities.
 */
public abstract class APIActivityType<T> {

    /*    ATTRIBUTES    */
    protected Map<APIActivityList, T> activityMapper;

    /*      CONSTANTS     */
    protected static final int DEFAULT = -1;

    /*    CONSTRUCTOR    */
    public APIActivityType(){
        activityMapper = new HashMap<>();
    }

    /*    METHODS    */

    /**
     * Get the name associated to the enum
     * @param activity Activity type
     * @return Associated name
     */
    public T get(APIActivityList activity){
        // Checks the key rather than null so an explicit null mapping is returned as null instead
        // of the default.
        if(activityMapper.containsKey(activity)) {
            return activityMapper.get(activity);
        } else {
            return getDefaultActivity();
        }
    }

    /**
     * Get the default activity type
     * @return Name
     */
    public abstract T getDefaultActivity();
}
