/*
 * Converts a recorded activity into an APIActivity whose track is a time-ordered list of points.
 * Each GPS track point becomes one point stamped with the header start time plus its elapsed time.
 * It takes distance from the original data streams, then heart rate, cadence and calories from the
 * processed data streams at the same timestamp. With no GPS points, the processed stream measures
 * alone form the track, and a TreeMap keyed by timestamp merges the sources and fixes the order.
 */
package com.pririlio.onconnect.externalapi.impl;

import android.util.Log;

import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.protocol.ProtocolUtils;
import com.pririlio.onconnect.apiexternal.data.adapter.APIDataAdapter;
import com.pririlio.onconnect.apiexternal.data.model.APIActivity;
import com.pririlio.onconnect.apiexternal.data.model.APIPoint;

import java.util.Map;
import java.util.TreeMap;

public class ActivityAdapterPririlio implements APIDataAdapter<GActivity> {

    private static final String TAG = ActivityAdapterPririlio.class.getSimpleName();


    @Override
    public APIActivity toAPIActivity(GActivity activityPririlio) {

        ActivityTypeAdapterPririlio activityTypeAdapterPririlio = new ActivityTypeAdapterPririlio();
        APIActivity activityStrava = new APIActivity();
        activityStrava.setDate(activityPririlio.getActivityheader().getDate().getTime());
        activityStrava.setName(activityPririlio.getActivityheader().getName());
        activityStrava.setType(activityTypeAdapterPririlio.get(activityPririlio.getActivityheader().getSportId()));
        activityStrava.getTrack().setName(activityPririlio.getActivityheader().getName());
        // Keyed by absolute milliseconds so that stream values can find their point by exact time
        // and iteration returns points in ascending time; a later point with an equal timestamp
        // replaces the earlier one.
        Map<Long, APIPoint> mapStreamPoint = new TreeMap<>();

        for(GPoint p : activityPririlio.getTracks().getListPoint()){

            // Elapsed time is scaled by 1000, so a start of 1,000,000 ms and an elapsed time of 5
            // give a key of 1,005,000.
            long timeStamp = activityPririlio.getActivityheader().getDate().getTime()+p.getElapsedTime()*1000;
            APIPoint point = new APIPoint();
            point.setTime(timeStamp);
            point.setLatitude(p.getLatitude());
            point.setLongitude(p.getLongitude());
            point.setElevation(p.getElevation());

            // Every original-stream measure is scanned for each track point; only a nonzero
            // DISTANCE value at exactly the same millisecond is copied, and if several match, the
            // last one wins.
            for(GMeasure m : activityPririlio.getOriginalDataStreams().getMeasures()){
                long t = activityPririlio.getActivityheader().getDate().getTime()+m.getElapsedTime()*1000;

                if(point.getTime() == t){
                    for(GValue mv : m.getListValue()){
                        if(mv.getId() == ProtocolUtils.DISTANCE && mv.getValue() != 0)
                            point.setDistance(mv.getValue());
                    }
                }
            }
            mapStreamPoint.put(timeStamp, point);
        }

        for(GMeasure m : activityPririlio.getDataStreams().getMeasures()){
            long timeStamp = activityPririlio.getActivityheader().getDate().getTime()+m.getElapsedTime()*1000;

            // Without GPS points each measure creates its own point; with them, a measure whose
            // timestamp matches no point is dropped. DISTANCE and zero values are skipped in both
            // branches, so distance comes only from the original streams.
            if(activityPririlio.getTracks().getListPoint().isEmpty()){
                APIPoint p = new APIPoint();
                p.setTime(timeStamp);
                for(GValue v : m.getListValue()) {
                    if(v.getId() != ProtocolUtils.DISTANCE && v.getValue() != 0)
                        fillPoint(p, v);
                }
                mapStreamPoint.put(timeStamp, p);
            }
            else {
                if(mapStreamPoint.keySet().contains(timeStamp)) {
                    APIPoint p = mapStreamPoint.get(timeStamp);
                    for(GValue v : m.getListValue()) {
                        if(v.getId() != ProtocolUtils.DISTANCE && v.getValue() != 0)
                            fillPoint(p, v);
                    }
                }
            }
        }

        // The TreeMap's values come out oldest first, so the track is added in time order.
        for(APIPoint pt : mapStreamPoint.values())
            activityStrava.getTrack().addPoint(pt);

        return activityStrava;
    }

    /**
     * Copies one value into the point field chosen by its id, ignoring ids outside the four cases;
     * cadence is cast to int, so 87.9 becomes 87.
     */
    private void fillPoint(APIPoint pStrava, GValue mv){
        int currentType = mv.getId();
        Log.d(TAG, "LOG : fillPoint :  "+currentType);
        switch (currentType) {
            case ProtocolUtils.CURRENT_HR:
                pStrava.setHeartrate(mv.getValue());
                break;
            case ProtocolUtils.DISTANCE:
                pStrava.setDistance(mv.getValue());
                break;
            case ProtocolUtils.CURRENT_CADENCE:
                pStrava.setCadence((int) mv.getValue());
                break;
            case ProtocolUtils.CALORIES_BURN:
                pStrava.setCaloriesBurnt(mv.getValue());
                break;
        }
    }
}
