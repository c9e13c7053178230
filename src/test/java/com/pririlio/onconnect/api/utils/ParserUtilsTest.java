/*
 * Feeds hand-built 20-byte frames to ParserUtils.parseHeaderActivity and
 * ParserUtils.parseActivity, then checks the decoded GActivity contents and the return codes.
 * Header frames build one activity across several calls. A first header carries the id in byte 19,
 * and a second header and a training frame repeat it in byte 18, with byte 19 marking their kind.
 * Only the complete set reaches the listener. Data frames add GPS points and measures to one
 * GActivity. ParserUtils keeps static flags between calls, so every test starts by clearing them.
 */
package com.pririlio.onconnect.api.utils;

import static org.junit.Assert.assertEquals;

import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.protocol.ProtocoleException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The watch's 20-byte frames, decoded through ParserUtils and Utils. */
@RunWith(RobolectricTestRunner.class)
public class ParserUtilsTest {

    /**
     * Activities the header parser collects; the same list goes to every header call so that
     * frames of one activity can meet.
     */
    private final ArrayList<GActivity> received = new ArrayList<>();
    /**
     * Where the parser parks an activity whose training frame arrives before its second header.
     */
    private final ArrayList<GActivity> incomplete = new ArrayList<>();
    /**
     * Filled only by onNewHeader, so its size counts the activities reported as complete.
     */
    private final List<GActivity> reported = new ArrayList<>();

    private final IGActivityDevice.IGetHeaderListener listener = new IGActivityDevice.IGetHeaderListener() {
        @Override public void onNewHeader(GActivity activity) { reported.add(activity); }
        @Override public void onFinishGetHeader(boolean notEmpty) { }
        @Override public void onOperationCancel() { }
    };

    /**
     * The two flags are static in ParserUtils and survive between tests, so a test that leaves a
     * header half parsed would otherwise change the next one.
     */
    @Before
    public void reset() {
        ParserUtils.mOneHeaderKo = false;
        ParserUtils.mSecondFrameReceived = false;
    }

    /** A frame from unsigned byte values; missing bytes are 0. */
    static byte[] frame(int... values) {
        // Values are narrowed by a cast, so 0xFA or 170 become negative bytes as in a real frame;
        // more than 20 values would overflow the array.
        byte[] f = new byte[20];
        for (int i = 0; i < values.length; i++) {
            f[i] = (byte) values[i];
        }
        return f;
    }

    /**
     * Returns the first summary value with the given id, failing the test when there is none.
     */
    private static long summary(GActivity activity, int id) {
        for (GValue v : activity.getDataSummary().getListValue()) {
            if (v.getId() == id) return v.getValue();
        }
        throw new AssertionError("no summary value " + id);
    }

    @Test
    public void headersOneTwoAndTrainingReportOneActivity() throws Exception {
        // distance 5230 m, 1800 s, avg 104, max 150 (x10), 350 kcal, HR 140/170, 2024-03-15 10:30, id 7
        byte[] h1 = frame(0, 0, 0x14, 0x6E, 0x07, 0x08, 0, 104, 0, 150, 0x01, 0x5E, 140, 170, 24, 3, 15, 10, 30, 7);
        // The first header returns 1, like every frame that is neither an end nor a not-ready
        // frame. Distance 0x14,0x6E = 20*256+110 = 5230 and duration 0x07,0x08 = 1800.
        assertEquals(1, ParserUtils.parseHeaderActivity(h1, received, incomplete, listener, false));
        // Bytes 0-1 give 0x012C = 300 data points, bytes 4-5 and 6-7 the climbs 40 and 35, and
        // byte 8 the sport 2.
        byte[] h2 = frame(0x01, 0x2C, 0, 1, 0, 40, 0, 35, 2);
        h2[18] = 7;
        // Byte 18 repeats id 7 so this frame joins the first header; 0xFA in byte 19 marks it as a
        // second header.
        h2[19] = (byte) 0xFA;
        assertEquals(1, ParserUtils.parseHeaderActivity(h2, received, incomplete, listener, false));
        byte[] training = frame();
        training[18] = 7;
        training[19] = (byte) 0xF0;
        // The training frame closes the activity, and only now is it handed to the listener.
        assertEquals(1, ParserUtils.parseHeaderActivity(training, received, incomplete, listener, false));

        assertEquals(1, reported.size());
        GActivity a = reported.get(0);
        assertEquals(7, a.getActivityId());
        assertEquals(5230, a.getActivityheader().getDistance());
        assertEquals(1800, a.getActivityheader().getDuration());
        assertEquals(300, a.getActivityheader().getTotalDataPoint());
        assertEquals(40, a.getActivityheader().getCumulPlus());
        assertEquals(35, a.getActivityheader().getCumulMinus());
        assertEquals(2, a.getActivityheader().getSportId());
        // The single-byte average 104 comes out as 1040 and the max 150 as 1500, ten times the raw
        // byte. Calories 0x015E = 350 and the heart-rate byte 170 are kept as they are.
        assertEquals(1040, summary(a, 9));
        assertEquals(1500, summary(a, 7));
        assertEquals(350, summary(a, 23));
        assertEquals(170, summary(a, 3));
        // The date is read in the default time zone, so year byte 24 gives 2024 and the fields
        // compare in local time.
        Calendar c = Calendar.getInstance();
        c.setTime(a.getActivityheader().getDate());
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        // A completed activity must not also stay parked.
        assertEquals(0, incomplete.size());
    }

    @Test
    public void trainingHeaderWithoutHeaderTwoIsParkedAsIncomplete() throws Exception {
        // Only the first header of activity 9 is sent, with its id in byte 19.
        ParserUtils.parseHeaderActivity(frame(0, 0, 0, 10, 0, 60, 0, 1, 0, 2, 0, 5, 0, 0, 24, 1, 2, 3, 4, 9), received, incomplete, listener, false);
        byte[] training = frame();
        training[18] = 9;
        training[19] = (byte) 0xF0;
        // The training frame comes with no second header before it.
        ParserUtils.parseHeaderActivity(training, received, incomplete, listener, false);
        assertEquals(0, reported.size());
        // The activity is parked rather than reported, and its id is kept.
        assertEquals(9, incomplete.get(0).getActivityId());
    }

    @Test
    public void gpsFrameKeepsSouthernWesternPoint() throws Exception {
        GActivity activity = new GActivity();
        int lat = -33856784;
        int lon = -70123456;
        // Coordinates are written as signed 32-bit big-endian integers by shifting. The bytes
        // 0x08, 0x02 must yield elevation 520 (0x0208), and byte 14 is 3.
        byte[] gps = frame(lat >>> 24, lat >>> 16, lat >>> 8, lat, lon >>> 24, lon >>> 16, lon >>> 8, lon,
                0, 0, 0x04, 0xB0, 0, 60, 3, 0x08, 0x02);
        gps[19] = (byte) 0xF1;
        assertEquals(1, ParserUtils.parseActivity(gps, activity));

        GPoint p = activity.getTracks().getListPoint().get(0);
        // The integers are scaled by one millionth with the sign kept, so -33856784 becomes
        // -33.856784.
        assertEquals(-33.856784, p.getLatitude(), 1e-5);
        assertEquals(-70.123456, p.getLongitude(), 1e-5);
        assertEquals(520, p.getElevation());
        assertEquals(60, p.getElapsedTime());
        // Besides the point, bytes 10-11 (0x04B0 = 1200) become a measure value with id 5.
        GMeasure m = activity.getDataStreams().getMeasures().get(0);
        assertEquals(5, m.getListValue().get(0).getId());
        assertEquals(1200, m.getListValue().get(0).getValue());
    }

    @Test
    public void gpsFrameWithoutFixIsDropped() throws Exception {
        GActivity activity = new GActivity();
        // Byte 14 is 2 here where the kept frame has 3, and the frame is expected to add no point.
        byte[] gps = frame(0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 5, 2);
        gps[19] = (byte) 0xF1;
        ParserUtils.parseActivity(gps, activity);
        assertEquals(0, activity.getTracks().getListPoint().size());
    }

    @Test
    public void pointFrameHoldsTwoRecords() throws Exception {
        GActivity activity = new GActivity();
        // stopwatch 10, speed 95 (x10), 12 kcal, HR 130, lap 1, cadence 80; then stopwatch 11, all else 0
        byte[] points = frame(0, 10, 0, 95, 0, 12, 130, 1, 80, 0, 0, 11);
        points[19] = (byte) 0xF2;
        // 0xF2 in byte 19 marks a frame of two 10-byte records; the second record starts at byte
        // 10, with stopwatch 0,11.
        assertEquals(1, ParserUtils.parseActivity(points, activity));

        List<GMeasure> measures = activity.getDataStreams().getMeasures();
        assertEquals(2, measures.size());
        GMeasure first = measures.get(0);
        assertEquals(10, first.getElapsedTime());
        // Zero fields add no value, so the first record keeps five values. The second record is
        // all zero apart from its stopwatch, so it keeps none.
        assertEquals(5, first.getListValue().size());
        // Speed byte 95 is stored as 950.
        assertEquals(950, valueOf(first, 6));
        assertEquals(130, valueOf(first, 1));
        assertEquals(80, valueOf(first, 10));
        assertEquals(11, measures.get(1).getElapsedTime());
        assertEquals(0, measures.get(1).getListValue().size());
    }

    @Test(expected = ProtocoleException.class)
    public void pointWithOutOfRangeLapIsRejected() throws Exception {
        // This is the same record with lap byte 2 instead of 1, and the parser throws
        // ProtocoleException for it.
        byte[] points = frame(0, 10, 0, 95, 0, 12, 130, 2, 80);
        points[19] = (byte) 0xF2;
        ParserUtils.parseActivity(points, new GActivity());
    }

    @Test
    public void endAndNotReadyFrames() throws Exception {
        // An all-0xFF frame marks the end of data and makes both parsers return 0. With 0xEE in
        // byte 19 it is a not-ready frame and returns 2.
        byte[] end = new byte[20];
        java.util.Arrays.fill(end, (byte) 0xFF);
        byte[] notReady = end.clone();
        notReady[19] = (byte) 0xEE;
        GActivity activity = new GActivity();
        assertEquals(0, ParserUtils.parseActivity(end, activity));
        assertEquals(2, ParserUtils.parseActivity(notReady, activity));
        assertEquals(0, ParserUtils.parseHeaderActivity(end, received, incomplete, listener, false));
        assertEquals(2, ParserUtils.parseHeaderActivity(notReady, received, incomplete, listener, false));
        // Neither kind of frame creates an activity.
        assertEquals(0, received.size());
    }

    /**
     * Works like summary, but over one measure's values.
     */
    private static long valueOf(GMeasure m, int id) {
        for (GValue v : m.getListValue()) {
            if (v.getId() == id) return v.getValue();
        }
        throw new AssertionError("no value " + id);
    }
}
