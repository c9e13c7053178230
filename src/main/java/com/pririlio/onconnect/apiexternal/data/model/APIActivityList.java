/*
 * Fixed set of activity kinds used across the API layer. APIActivityType subclasses turn them into
 * a service's own types, and APIActivityTypeAdapter subclasses turn external data into them.
 */
package com.pririlio.onconnect.apiexternal.data.model;

/**
 * List all the possible activities
 */
public enum APIActivityList {
    /**
     * Kept in alphabetical groups by first letter. A constant that a type mapper never puts
     * resolves to that mapper's default.
     */
    ALPINE_SKI,

    BACKCOUNTRY_SKI,
    BMX,

    CANOEING,
    CROSSFIT,

    EBIKE_RIDE,
    ELLIPTICAL,

    FITNESS,

    GOLF,
    GYM,

    HIKE,
    HORSING,

    ICE_SKATE,
    INLINE_SKATE,
    INDOOR_CYCLING,

    KAYAKING,
    KITE_SURF,

    MOUNTAIN_BIKE,

    NORDIC_SKI,

    RIDE,
    ROAD_CYCLING,
    ROCK_CLIMBING,
    ROLLER_SKI,
    ROWING,
    RUN,

    SAILING,
    SKATEBOARD,
    SNOWBOARD,
    SNOWSHOE,
    STAIR_STEPPER,
    STANDUP_PADDLING,
    SWIM,
    SURFING,

    TRAIL_RUNNING,
    TREADMILL,
    TRIATHLON,

    VIRTUAL_RIDE,

    WALK,
    WEIGHT_TRAINING,
    WINDSURF,
    WORKOUT,

    YOGA
}
