/*
 * Supplies the table that turns the numeric sport id from an activity header into an
 * APIActivityList type; ActivityAdapterPririlio creates one per conversion and looks the header's
 * sport id up in it to set the activity type.
 */
package com.pririlio.onconnect.externalapi.impl;

import com.pririlio.onconnect.apiexternal.data.adapter.APIActivityTypeAdapter;
import com.pririlio.onconnect.apiexternal.data.model.APIActivityList;

public class ActivityTypeAdapterPririlio extends APIActivityTypeAdapter<Integer> {

    public ActivityTypeAdapterPririlio() {
        super();
        }

    /**
     * Fills the inherited activityMapper with fixed id-to-type pairs. The table is many-to-one:
     * ids 398 and 263 both yield ROWING, so a type cannot be turned back into a single id.
     */
    @Override
    public void map() {
        // Ids are matched as exact integers, and each id appears once in this list.
        activityMapper.put(121, APIActivityList.RUN);
        activityMapper.put(113, APIActivityList.WALK);
        activityMapper.put(168, APIActivityList.HIKE);
        activityMapper.put(126, APIActivityList.TRAIL_RUNNING);
        activityMapper.put(381, APIActivityList.RIDE);
        activityMapper.put(385, APIActivityList.ROAD_CYCLING);
        activityMapper.put(388, APIActivityList.MOUNTAIN_BIKE);
        activityMapper.put(77, APIActivityList.TRIATHLON);
        activityMapper.put(301, APIActivityList.SAILING);
        activityMapper.put(153, APIActivityList.ROCK_CLIMBING);
        activityMapper.put(185, APIActivityList.SNOWBOARD);
        activityMapper.put(176, APIActivityList.ALPINE_SKI);
        activityMapper.put(91, APIActivityList.FITNESS);
        activityMapper.put(360, APIActivityList.BMX);
        activityMapper.put(273, APIActivityList.KITE_SURF);
        activityMapper.put(265, APIActivityList.KAYAKING);
        activityMapper.put(98, APIActivityList.WORKOUT);
        activityMapper.put(200, APIActivityList.HORSING);
        activityMapper.put(173, APIActivityList.SNOWSHOE);
        activityMapper.put(374, APIActivityList.SKATEBOARD);
        activityMapper.put(395, APIActivityList.TREADMILL);
        activityMapper.put(367, APIActivityList.INLINE_SKATE);
        activityMapper.put(110, APIActivityList.INDOOR_CYCLING);
        activityMapper.put(398, APIActivityList.ROWING);
        activityMapper.put(320, APIActivityList.GOLF);
        activityMapper.put(263, APIActivityList.ROWING);
        activityMapper.put(280, APIActivityList.WINDSURF);
        activityMapper.put(397, APIActivityList.CROSSFIT);

    }

}
