/*
 * Builds GActivity sessions by hand and converts them with ActivityAdapterPririlio into API
 * activities. It checks the resulting points, the GPX text from APIDataBuilderGPX, and the Strava
 * upload type chosen through ActivityTypeAdapterPririlio and APIActivityTypeStrava. Measures are
 * matched to GPS points by elapsed time. Distance is read from the original data streams rather
 * than the current ones.
 */
package com.pririlio.onconnect.externalapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GActivityHeader;
import com.pririlio.onconnect.api.activity.GDataStream;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.apiexternal.data.builder.APIDataBuilderGPX;
import com.pririlio.onconnect.apiexternal.data.model.APIActivityTypeStrava;
import com.pririlio.onconnect.apiexternal.data.model.APIPoint;
import com.sweetzpot.stravazpot.upload.model.UploadActivityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** A watch session turned into the points and the GPX sent to Strava, and its Strava sport. */
@RunWith(RobolectricTestRunner.class)
public class StravaDataTest {

    /**
     * Session start in epoch milliseconds, 2023-11-14T22:13:20Z, which is the first time the GPX
     * test expects.
     */
    private static final long START = 1700000000000L;

    @Test
    public void streamsEnrichTheGpsPointsAtTheSameTime() {
        GActivity session = session(121);
        // Points are added out of order, but the output starts with the elapsed-0 point.
        session.addGPoint(new GPoint(10, 48.857f, 2.353f, 36));
        session.addGPoint(new GPoint(0, 48.8566f, 2.3522f, 35));
        session.addMeasure(measure(0, new GValue(1, 100), new GValue(10, 80)));
        // No GPS point has elapsed time 5, so this measure reaches no output point.
        session.addMeasure(measure(5, new GValue(1, 110)));
        // A heart rate of 0 counts as absent, which gives NONE at 10 s.
        session.addMeasure(measure(10, new GValue(1, 0), new GValue(23, 7)));
        GDataStream original = new GDataStream();
        // Distance comes only from the original streams, so the 10 s point gets 42 and the 0 s
        // point gets NONE.
        original.addMeasure(measure(10, new GValue(5, 42)));
        session.setOriginalDataStreams(original);

        List<APIPoint> points = new ActivityAdapterPririlio().toAPIActivity(session).getTrack().getPoints();

        assertEquals(2, points.size());
        APIPoint first = points.get(0);
        APIPoint last = points.get(1);
        assertEquals(START, first.getTime());
        assertEquals(48.8566f, first.getLatitude(), 0);
        assertEquals(100, first.getHeartrate());
        assertEquals(80, first.getCadence());
        assertEquals(APIPoint.NONE, first.getDistance());
        // Time is START plus the elapsed seconds times 1000, so 10 s adds 10000.
        assertEquals(START + 10000, last.getTime());
        assertEquals(APIPoint.NONE, last.getHeartrate());
        assertEquals(7, last.getCaloriesBurnt());
        assertEquals(42, last.getDistance());
    }

    @Test
    public void indoorSessionGpxHasNoPosition() throws Exception {
        GActivity session = session(395);
        session.addMeasure(measure(0, new GValue(1, 90)));
        session.addMeasure(measure(5, new GValue(1, 0), new GValue(23, 3)));
        // Without GPS points each measure becomes its own trkpt; the clone gives the original
        // streams the same measures.
        session.setOriginalDataStreams((GDataStream) session.getDataStreams().clone());
        ActivityAdapterPririlio adapter = new ActivityAdapterPririlio();

        String gpx = new APIDataBuilderGPX(adapter).buildData(adapter.toAPIActivity(session));

        // The expected text fixes newlines and indentation. Heart rate 90 yields extensions, while
        // the second trkpt, holding only heart rate 0 and 3 kcal, closes right after its time.
        assertTrue(gpx, gpx.contains("<trkpt>\n    <time>2023-11-14T22:13:20Z</time>\n    <extensions>"));
        assertTrue(gpx, gpx.contains("<trkpt>\n    <time>2023-11-14T22:13:25Z</time>\n   </trkpt>"));
        // No coordinates or elevation appear for an indoor session.
        assertFalse(gpx, gpx.contains("lat=") || gpx.contains("<ele>") || gpx.contains("-123456"));
    }

    @Test
    public void unknownSportIsUploadedAsRide() {
        ActivityTypeAdapterPririlio sports = new ActivityTypeAdapterPririlio();
        APIActivityTypeStrava strava = new APIActivityTypeStrava();
        // Sport 398 maps to WORKOUT, while watch type 3 falls back to RIDE.
        assertEquals(UploadActivityType.WORKOUT, strava.get(sports.get(398)));
        // The watch's own sport types (0 to 5) are not sport ids the app maps.
        assertEquals(UploadActivityType.RIDE, strava.get(sports.get(3)));
    }

    private static GActivity session(int sportId) {
        GActivity session = new GActivity();
        // The header starts at START and carries the given sport id.
        session.setActivityheader(new GActivityHeader("Session", new Date(START), 10, sportId, 2000, null, null));
        return session;
    }

    /**
     * Adds the values in the order given.
     */
    private static GMeasure measure(int elapsed, GValue... values) {
        GMeasure measure = new GMeasure(elapsed);
        for (GValue value : values) {
            measure.addValue(value);
        }
        return measure;
    }
}
