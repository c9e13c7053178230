package com.pririlio.onconnect.api.protocol;

/**
 * Codes utiles
 * 
 */
public interface ProtocolUtils {
    // Lap - header activity
    int CURRENT_HR = 1;
    /**
     * Lap value codes. These numbers are identifiers, not ordered ranges, and the groups
     * interleave (for example WEIGHT is 22, between the info codes).
     */
    int MIN_HR = 2;
    int MAX_HR = 3;
    int AVG_HR = 4;
    int DISTANCE = 5;
    int CURRENT_SPEED = 6;
    int MAX_SPEED = 7;
    int MIN_SPEED = 8;
    int AVG_SPEED = 9;
    int CURRENT_CADENCE = 10;
    int MAX_CADENCE = 11;
    int MIN_CADENCE = 12;
    int AVG_CADENCE = 13;
    int CURRENT_ELEVATION = 14;
    int MAX_ELEVATION = 15;
    int MIN_ELEVATION = 16;
    int AVG_ELEVATION = 17;
    int ASCENT = 18;
    int DESCENT =19;
    //many lap
    int LAP = 20;

    // info - header activity
    int ACTIVE_TIME = 30;
    /**
     * Codes are not sequential within groups; ACTIVE_TIME is 30 while the others here are in the
     * 20s.
     */
    int BREAK_TIME = 21;
    int CALORIES_BURN = 23;
    int DURATION = 24;

    // setting
    int PERCENT_HR_MAX = 26;
    int PERCENT_HR_MIN = 25;
    int HEIGHT = 27;
    int HR_REST = 28;
    int STEPS_NUMBER = 29;
    int WEIGHT = 22;

    //Fat Burn / Time In Zone : activity
    int FAT_BURN =41;
    int TIME_IN_ZONE = 42;
    
    // many lap
    int LAP_TIME = 32;
    int LAP_LENGHT = 34;
    int LENGHT = 33;
    int STAIRS = 35;

    //mode
    int MODE = 36;

    //active time
    int WALKING_TIME=37;
    int RUNNING_TIME=38;
    
    //points
    int EARNED_POINTS = 99;
    int MANUAL_POINTS = 97;

    //for many activities
    int NUMBER_ACTIVITIES = 98;
}
