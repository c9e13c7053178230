/*
 * Exercises the watch protocols against simulated watches. connect() gets an OnMove200 from
 * DeviceFactory for a protocol and connectivity name, connects and initialises it, and a single
 * Recorder implements every listener and logs callbacks as strings. Tests drive settings, header
 * lists, activity downloads, deletions and fast-fix updates and wait on those strings. Subclasses
 * of the simulated V1 and V3 watches cut frames short, reject packets or record the commands they
 * receive. DeviceFactory and the parser keep static state, so it is reset before and after each
 * test and between the two watches of a loop.
 */
package com.pririlio.onconnect.api.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririlio.onconnect.WatchSupport;
import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.BouchonBLE;
import com.pririlio.onconnect.api.connectivity.BouchonBLE_V3;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The watch's exchange through DeviceFactory, OnMove200 and the V1 / V3 protocols. */
@RunWith(RobolectricTestRunner.class)
public class WatchProtocolTest {

    /**
     * Under both annotations, each test starts and ends without the connectivity DeviceFactory
     * chose or the parser's static flags.
     */
    @Before
    @After
    public void reset() throws Exception {
        WatchSupport.resetDevices();
    }

    /** Every listener of the device, recording what it is told. */
    private static final class Recorder implements IGActivityDevice.IInitialyzeDeviceListener,
            IGActivityDevice.IGetSettingsListener, IGActivityDevice.IGetHeaderListener,
            IGActivityDevice.IGetActivityListener, IGActivityDevice.IDeleteActivityListener,
            IGActivityDevice.IUpdateFastFixListener {
        /**
         * Callbacks arrive on protocol threads while the test thread reads, hence copy-on-write
         * lists and a volatile activity.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Integer> headers = new CopyOnWriteArrayList<>();
        final List<GActivity> found = new CopyOnWriteArrayList<>();
        volatile GActivity activity;

        @Override public void onInitialyzeSuccess(GDeviceInfo d, Map<String, GProfil> p, List<Weight> w) { events.add("serial " + d.getSerialNumber()); }
        @Override public void onError(int code, Object message) { events.add("error"); }
        @Override public void onGetSettings() { events.add("settings"); }
        @Override public void onDeviceBusy() { events.add("busy"); }
        @Override public void onOperationCancel() { events.add("cancel"); }
        /**
         * await never clears headers or found; tests clear them themselves before a new list.
         */
        @Override public void onNewHeader(GActivity a) { headers.add(a.getActivityId()); found.add(a); }
        @Override public void onFinishGetHeader(boolean ok) { events.add("headers " + ok); }
        @Override public void onGetActivityProgress(int progress) { }
        @Override public void onFinishGetActivity(GActivity a) { activity = a; events.add("activity"); }
        @Override public void onFinishDeleteActivity(boolean ok) { events.add("deleted " + ok); }
        @Override public void onUpdateProgress(int progress) { events.add("progress " + progress); }
        @Override public void onFinishUpdate() { events.add("updated"); }

        /** Waits for the event, then forgets the events so far. */
        void await(String event, long timeoutMs) {
            // Clearing after the wait drops every event so far, including any that came after the
            // one awaited, so the next await sees only newer events.
            WatchSupport.waitUntil(() -> events.contains(event), timeoutMs);
            events.clear();
        }
    }

    private final GDeviceInfo mInfo = new GDeviceInfo();
    private final Recorder mRecorder = new Recorder();

    /** A watch from DeviceFactory, connected and initialised as PairingProductActivity does. */
    private IGActivityDevice connect(String protocol, String connectivity) throws Exception {
        // The test requires an OnMove200 whatever the protocol and connectivity names.
        IGActivityDevice watch = DeviceFactory.getDeviceStr(2000, protocol, connectivity);
        assertTrue(watch instanceof OnMove200);
        watch.getConnection().init(RuntimeEnvironment.getApplication(), null, null);
        watch.connect(mInfo);
        // Initialisation starts only once the simulated connection reports connected.
        WatchSupport.waitUntil(watch::isConnected, 2000);
        watch.initialyzeDevice(mRecorder, mInfo, new GUser());
        // BOUCHON00001 is the serial both simulated watches give; awaiting it also clears the
        // events of connecting.
        mRecorder.await("serial BOUCHON00001", 2000);
        return watch;
    }

    @Test
    public void simulatedWatchesGiveSettingsHeadersAndActivities() throws Exception {
        String[][] watches = {{"BLE_V1", "BLE_Bouchon"}, {"BLE_V3", "BLE_Bouchon_V3"}};
        for (String[] names : watches) {
            // DeviceFactory keeps the connectivity of the first watch made, so it is forgotten
            // before the second watch is made.
            WatchSupport.resetDevices();
            mRecorder.headers.clear();
            mRecorder.found.clear();
            IGActivityDevice watch = connect(names[0], names[1]);
            assertTrue(watch.getSettings(mRecorder, mInfo));
            mRecorder.await("settings", 2000);
            assertEquals("200", mInfo.getModel());
            assertEquals(OnMove200.ONMOVE_MODELID_200_EU, mInfo.getModelId());
            assertEquals("105", mInfo.getFirmwareVersion());

            watch.getActivityList(mRecorder);
            mRecorder.await("headers true", 2000);
            assertEquals(List.of(1, 2), mRecorder.headers);
            GActivity first = mRecorder.found.get(0);
            assertEquals(40, first.getActivityheader().getTotalDataPoint());

            watch.getActivityData(first, mRecorder);
            mRecorder.await("activity", 2000);
            // The header promises 40 points; the download gives 40 track points and 80 measures,
            // two per point.
            assertEquals(40, mRecorder.activity.getTracks().getListPoint().size());
            assertEquals(80, mRecorder.activity.getDataStreams().getMeasures().size());
            assertEquals(45.764, mRecorder.activity.getTracks().getListPoint().get(0).getLatitude(), 1e-4);

            watch.deleteActivity(first, mRecorder);
            mRecorder.await("deleted true", 2000);
            // After activity 1 is deleted only activity 2 may be listed; headers is cleared first
            // because await leaves it alone.
            mRecorder.headers.clear();
            watch.getActivityList(mRecorder);
            mRecorder.await("headers true", 2000);
            assertEquals(names[0], List.of(2), mRecorder.headers);
        }
    }

    @Test
    public void invalidWatchesMakeTheProtocolsReportErrors() throws Exception {
        // V1: not-ready frames are read again, a faulty header or data frame is asked for again
        // three times and then skipped
        IGActivityDevice watch = connect("BLE_V1", "BLE_Invalid");
        watch.getActivityList(mRecorder);
        mRecorder.await("headers true", 2000);
        assertEquals(List.of(1), mRecorder.headers);
        watch.getActivityData(mRecorder.found.get(0), mRecorder);
        mRecorder.await("activity", 2000);
        // What is skipped shows as 39 track points instead of 40 and 39 + 38 measures instead of
        // 80.
        assertEquals(39, mRecorder.activity.getTracks().getListPoint().size());
        assertEquals(39 + 38, mRecorder.activity.getDataStreams().getMeasures().size());

        // V3: busy at the first settings request (the app then asks the user to wait)
        WatchSupport.resetDevices();
        mRecorder.headers.clear();
        mRecorder.found.clear();
        watch = connect("BLE_V3", "BLE_V3_Invalid");
        watch.getSettings(mRecorder, mInfo);
        // The first settings request reports busy; the same request made again then succeeds.
        mRecorder.await("busy", 2000);
        watch.getSettings(mRecorder, mInfo);
        mRecorder.await("settings", 2000);
        watch.getActivityList(mRecorder);
        mRecorder.await("headers true", 2000);
        assertEquals(List.of(1), mRecorder.headers);
        // a short stream is asked for again; the faulty points frame is left out
        watch.getActivityData(mRecorder.found.get(0), mRecorder);
        mRecorder.await("activity", 2000);
        // The left-out points frame shows in the measures, 40 + 38 instead of the 80 of a full
        // download.
        assertEquals(40 + 38, mRecorder.activity.getDataStreams().getMeasures().size());
        // a stream short every time gives no activity after three tries
        GActivity second = new GActivity();
        // Activity 2 with 60 points is built by hand, not taken from the header list.
        second.setActivityId(2);
        second.getActivityheader().setTotalDataPoint(60);
        watch.getActivityData(second, mRecorder);
        mRecorder.await("activity", 2000);
        // After three short streams the listener is still told onFinishGetActivity, with null.
        assertNull(mRecorder.activity);
        // a wrong echo of a fast-fix packet makes it sent again
        watch.updateFastFix(mRecorder, new byte[40]);
        WatchSupport.waitUntil(() -> mRecorder.events.contains("updated"), 10000);
        assertEquals(List.of("progress 1", "progress 2", "progress 3", "updated"), mRecorder.events);
    }

    @Test
    public void headerListCancelledBeforeItsNextFrameIsNotReportedFinished() throws Exception {
        String[][] watches = {{"BLE_V1", "BLE_Bouchon"}, {"BLE_V3", "BLE_Bouchon_V3"}};
        for (String[] names : watches) {
            WatchSupport.resetDevices();
            IGActivityDevice watch = connect(names[0], names[1]);
            watch.getActivityList(mRecorder);
            // Cancelled at once, before the simulated watch sends its next header frame; 2 s of
            // the main looper's clock then let any pending work run.
            watch.getProtocol().cancelOperation();
            WatchSupport.idleFor(2000);
            assertTrue(names[0], mRecorder.events.contains("cancel"));
            assertFalse(names[0], mRecorder.events.contains("headers true"));
        }
    }

    /** A V1 watch whose frames at these places of a stream come cut short the first times they are read. */
    private static class FlakyV1Watch extends BouchonBLE {
        /**
         * Index in the stream mapped to times its frame is cut; mLeft is the copy counted down for
         * the current stream.
         */
        private final Map<Integer, Integer> mFailures;
        private final Map<Integer, Integer> mLeft = new HashMap<>();
        private List<byte[]> mStream = new ArrayList<>();

        /** @param failures index in the stream, times it fails, ... */
        FlakyV1Watch(int... failures) {
            mFailures = new HashMap<>();
            // Arguments come in pairs: (0, 1, 3, 3) cuts frame 0 once and frame 3 three times.
            for (int i = 0; i < failures.length; i += 2) {
                mFailures.put(failures[i], failures[i + 1]);
            }
            // Connected directly rather than through DeviceFactory, then the main looper runs 10
            // ms of its clock before the watch is handed to a protocol.
            connect(null);
            WatchSupport.idleFor(10);
        }

        @Override
        protected List<byte[]> answer(byte[] command) {
            // A non-null reply starts a new stream: it replaces mStream and restores every count
            // of cuts.
            List<byte[]> frames = super.answer(command);
            if (frames != null) {
                mStream = frames;
                mLeft.clear();
                mLeft.putAll(mFailures);
            }
            return frames;
        }

        @Override
        protected byte[] nextFrame() {
            byte[] frame = super.nextFrame();
            // indexOf compares arrays by identity, so only the stream's own frame objects are
            // found; any other frame has index -1, no count, and passes whole.
            int index = mStream.indexOf(frame);
            int left = mLeft.getOrDefault(index, 0);
            if (left > 0) {
                mLeft.put(index, left - 1);
                // A copy of the frame's first 19 bytes, the shortened read the protocol must
                // reject.
                return Arrays.copyOf(frame, 19);
            }
            return frame;
        }
    }

    @Test
    public void v1FramesRightWhenAskedAgainAreEachGivenTheirRetries() {
        // a header of each activity is cut once, then three times: both are read on their retries
        BLE_V1 protocol = new BLE_V1();
        // Three cuts still leave the fourth read, the third retry, whole, so both headers arrive.
        protocol.getHeaderList(new FlakyV1Watch(0, 1, 3, 3), mRecorder);
        mRecorder.await("headers true", 5000);
        assertEquals(List.of(1, 2), mRecorder.headers);
        // so are two frames of an activity
        protocol.getActivity(new FlakyV1Watch(3, 1, 5, 3), mRecorder.found.get(0), mRecorder);
        mRecorder.await("activity", 5000);
        assertEquals(40, mRecorder.activity.getTracks().getListPoint().size());
        assertEquals(80, mRecorder.activity.getDataStreams().getMeasures().size());
    }

    @Test
    public void watchDisconnectedFromAThreadWithoutLooper() throws Exception {
        IGActivityDevice watch = connect("BLE_V3", "BLE_Bouchon_V3");
        Object[] result = new Object[1];
        // A plain Thread has no Looper; disconnect from it must return true, and a thrown
        // RuntimeException is kept so the assertion shows it instead of the thread dying silently.
        Thread thread = new Thread(() -> {
            try {
                result[0] = watch.disconnect();
            } catch (RuntimeException e) {
                result[0] = e;
            }
        });
        thread.start();
        thread.join();
        assertEquals(true, result[0]);
        WatchSupport.waitUntil(() -> !watch.isConnected(), 2000);
    }

    /** Live threads of the executors the protocols make. */
    private static long executorThreads() {
        // The default thread factory of Executors names threads pool-N-thread-M; this counts every
        // live one in the JVM, not only those of this watch.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("pool-")).count();
    }

    @Test
    public void headerListsAndDownloadsEndTheirThreads() throws Exception {
        IGActivityDevice watch = connect("BLE_V3", "BLE_Bouchon_V3");
        // Threads alive before the downloads are the baseline the two rounds must fall back to.
        long before = executorThreads();
        for (int i = 0; i < 2; i++) {
            mRecorder.found.clear();
            watch.getActivityList(mRecorder);
            mRecorder.await("headers true", 2000);
            watch.getActivityData(mRecorder.found.get(0), mRecorder);
            mRecorder.await("activity", 2000);
        }
        // the last timer of a download (5 s after its last frame) runs first
        WatchSupport.waitUntil(() -> executorThreads() <= before, 10000);
    }

    /** A V3 watch recording the frames it is sent; answer() gives its replies. */
    private static class V3Watch extends BouchonBLE_V3 {
        /**
         * Every command the protocol sends, in order; tests filter it by opcode or packet index.
         */
        final List<byte[]> sent = new CopyOnWriteArrayList<>();

        V3Watch() {
            connect(null);
            WatchSupport.idleFor(10);
        }

        @Override
        protected List<byte[]> answer(byte[] command) {
            sent.add(command);
            return super.answer(command);
        }

        long count(int opcode) {
            // The opcode is compared with the signed first byte, which matches for values up to
            // 0x7F such as 0x11.
            return sent.stream().filter(f -> f[0] == opcode).count();
        }
    }

    @Test
    public void activityUnderNinetyPercentOfItsFramesIsAskedAgainUpToThreeTimes() {
        // The same session values build every frame list below.
        int[] session = {1, 24, 5, 12, 8, 30, 0, 40, 45764000, 4835700};
        // 40 points are expected as 60 frames: 54 is 90 %, 53 is not
        for (int frames : new int[]{54, 53}) {
            V3Watch watch = new V3Watch() {
                @Override
                protected List<byte[]> answer(byte[] command) {
                    super.answer(command);
                    // super.answer still records the command, but its reply is replaced by the
                    // first frames of the full 60-frame stream, followed by END.
                    List<byte[]> stream = new ArrayList<>(dataFrames(session).subList(0, frames));
                    stream.add(END);
                    return stream;
                }
            };
            GActivity activity = new GActivity();
            activity.setActivityId(1);
            activity.getActivityheader().setTotalDataPoint(40);
            BLE_V3.getInstance().getActivity(watch, activity, mRecorder);
            mRecorder.await("activity", 2000);
            // 54 of 60 frames is exactly 90 % and is accepted at the first request; 53 of 60,
            // about 88 %, is requested three times in all and gives no activity.
            assertEquals(frames == 54 ? 1 : 3, watch.count(0x11));
            assertEquals(frames == 54, mRecorder.activity != null);
        }
        // a header of no points: the end frame alone is the whole activity
        V3Watch empty = new V3Watch() {
            @Override
            protected List<byte[]> answer(byte[] command) {
                super.answer(command);
                return List.of(END);
            }
        };
        GActivity activity = new GActivity();
        activity.setActivityId(3);
        activity.getActivityheader().setTotalDataPoint(0);
        BLE_V3.getInstance().getActivity(empty, activity, mRecorder);
        mRecorder.await("activity", 2000);
        // With zero points nothing is missing, so the single request is enough and the very
        // activity passed in is returned.
        assertEquals(1, empty.count(0x11));
        assertEquals(activity, mRecorder.activity);
    }

    @Test
    public void fastFixPacketsAreSentOneByOneOnEchoAndAgainWhenRejected() {
        // Each byte is i * 7 so every 16-byte packet differs and a wrong offset would show.
        byte[] file = new byte[48];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        // packet 1 rejected twice, then echoed
        V3Watch watch = new V3Watch() {
            int mRejects;

            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> reply = super.answer(command);
                // Only the first two sends of packet 1 get NOT_READY; the third gets the normal
                // echo.
                return command[2] == 1 && mRejects++ < 2 ? List.of(NOT_READY) : reply;
            }
        };
        BLE_V3.getInstance().updateFastFix(watch, file, mRecorder);
        WatchSupport.waitUntil(() -> mRecorder.events.contains("updated"), 10000);
        // packets 0, 1 (three times), 2, then the end frame: three packets of 16 bytes, no more
        List<Integer> indexes = new ArrayList<>();
        for (byte[] frame : watch.sent) {
            assertEquals(20, frame.length);
            // frame[3] of 0xFF marks the end frame, written as -1; otherwise frame[2] is the
            // packet index, and + 0 turns it into an int for the list.
            indexes.add(frame[3] == (byte) 0xFF ? -1 : frame[2] + 0);
            if (frame[3] != (byte) 0xFF) {
                assertEquals(16, frame[3]);
                // Packet n carries file bytes 16n to 16n + 16 at frame offsets 4 to 20.
                assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOfRange(file, 16 * frame[2], 16 * frame[2] + 16)),
                        java.util.Arrays.toString(java.util.Arrays.copyOfRange(frame, 4, 20)));
            }
        }
        // 48 bytes are exactly three packets, so no short or empty fourth packet is sent.
        assertEquals(List.of(0, 1, 1, 1, 2, -1), indexes);

        // a packet rejected at every try is given up after three retries
        mRecorder.events.clear();
        V3Watch rejecting = new V3Watch() {
            @Override
            protected List<byte[]> answer(byte[] command) {
                List<byte[]> reply = super.answer(command);
                return command[2] == 1 ? List.of(NOT_READY) : reply;
            }
        };
        BLE_V3.getInstance().updateFastFix(rejecting, file, mRecorder);
        mRecorder.await("cancel", 10000);
        // Four sends of packet 1, the first try and three retries, after which the listener is
        // told onOperationCancel.
        assertEquals(4, rejecting.sent.stream().filter(f -> f[2] == 1).count());
    }
}
