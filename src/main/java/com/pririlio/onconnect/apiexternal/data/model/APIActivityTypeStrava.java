/*
 * Translates APIActivityList values into the upload library's UploadActivityType. The constructor
 * fills the inherited map once, and APIActivityType.get reads it, falling back to
 * getDefaultActivity for any value not put here. Several activities share one upload type, so the
 * mapping cannot be reversed.
 */
package com.pririlio.onconnect.apiexternal.data.model;

import com.sweetzpot.stravazpot.upload.model.UploadActivityType;

public class APIActivityTypeStrava extends APIActivityType<UploadActivityType>{

    /*    CONSTRUCTOR    */
    public APIActivityTypeStrava(){
        // The base constructor runs first and creates the HashMap these puts rely on. Putting the
        // same key twice would keep only the later value.
        activityMapper.put(APIActivityList.RIDE, UploadActivityType.RIDE);
        activityMapper.put(APIActivityList.RUN, UploadActivityType.RUN);
        activityMapper.put(APIActivityList.SWIM, UploadActivityType.SWIM);
        activityMapper.put(APIActivityList.HIKE, UploadActivityType.HIKE);
        activityMapper.put(APIActivityList.WALK, UploadActivityType.WALK);
        activityMapper.put(APIActivityList.ALPINE_SKI, UploadActivityType.ALPINE_SKI);
        // Cycling kinds without their own upload type collapse onto RIDE, so BMX, INDOOR_CYCLING,
        // MOUNTAIN_BIKE and ROAD_CYCLING all upload as RIDE.
        activityMapper.put(APIActivityList.BMX, UploadActivityType.RIDE);
        activityMapper.put(APIActivityList.BACKCOUNTRY_SKI, UploadActivityType.BACKCOUNTRY_SKI);
        activityMapper.put(APIActivityList.EBIKE_RIDE, UploadActivityType.EBIKE_RIDE);
        activityMapper.put(APIActivityList.ICE_SKATE, UploadActivityType.ICE_SKATE);
        activityMapper.put(APIActivityList.INLINE_SKATE, UploadActivityType.INLINE_SKATE);
        activityMapper.put(APIActivityList.INDOOR_CYCLING, UploadActivityType.RIDE);
        activityMapper.put(APIActivityList.KITE_SURF, UploadActivityType.KITE_SURF);
        activityMapper.put(APIActivityList.MOUNTAIN_BIKE, UploadActivityType.RIDE);
        activityMapper.put(APIActivityList.NORDIC_SKI, UploadActivityType.NORDIC_SKI);
        activityMapper.put(APIActivityList.ROAD_CYCLING, UploadActivityType.RIDE);
        activityMapper.put(APIActivityList.ROLLER_SKI, UploadActivityType.ROLLER_SKI);
        // SKATEBOARD borrows INLINE_SKATE, and SURFING below borrows KITE_SURF, as the nearest
        // listed upload type.
        activityMapper.put(APIActivityList.SKATEBOARD, UploadActivityType.INLINE_SKATE);
        activityMapper.put(APIActivityList.SNOWBOARD, UploadActivityType.SNOWBOARD);
        activityMapper.put(APIActivityList.SNOWSHOE, UploadActivityType.SNOWSHOE);
        // TREADMILL, TRIATHLON and TRAIL_RUNNING all upload as RUN, and GOLF uploads as WALK.
        activityMapper.put(APIActivityList.TREADMILL, UploadActivityType.RUN);
        activityMapper.put(APIActivityList.VIRTUAL_RIDE, UploadActivityType.VIRTUAL_RIDE);
        activityMapper.put(APIActivityList.WINDSURF, UploadActivityType.WINDSURF);
        activityMapper.put(APIActivityList.WORKOUT, UploadActivityType.WORKOUT);
        activityMapper.put(APIActivityList.TRIATHLON, UploadActivityType.RUN);
        activityMapper.put(APIActivityList.TRAIL_RUNNING, UploadActivityType.RUN);
        // FITNESS, GYM, STAIR_STEPPER and ROWING all upload as WORKOUT.
        activityMapper.put(APIActivityList.FITNESS, UploadActivityType.WORKOUT);
        activityMapper.put(APIActivityList.GOLF, UploadActivityType.WALK);
        activityMapper.put(APIActivityList.GYM, UploadActivityType.WORKOUT);
        activityMapper.put(APIActivityList.STAIR_STEPPER, UploadActivityType.WORKOUT);
        activityMapper.put(APIActivityList.SURFING, UploadActivityType.KITE_SURF);
        activityMapper.put(APIActivityList.ROWING, UploadActivityType.WORKOUT);
    }

    /*   METHOD     */

    @Override
    public UploadActivityType getDefaultActivity(){
        // Reached for the ten constants never put in the map, such as YOGA or KAYAKING: get finds
        // no key and returns RIDE. A null activity also lands here, since containsKey(null) is
        // false.
        return UploadActivityType.RIDE;
    }
}
