package com.pririlio.onconnect.api.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pririlio.onconnect.api.connectivity.ble.BLE;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Simulated watch with no radio, for the V1 protocol: it holds recorded activities and answers
 * each command as the watch does, one frame per readData(). Callbacks come on the main thread,
 * after the call, as BLE gives them.
 */
public class BouchonBLE implements IConnectivity {

    /**
     * The listeners and handler below are transient, so after deserialization they are null until
     * set again. post() then creates a new handler.
     */
    private static final long serialVersionUID = 3620491857712035190L;

    public static final String NAME = "BLE_Bouchon";

    private static final String DEVICE_NAME = "ONmove 200";
    private static final String MAC_ADDRESS = "00:00:00:00:20:00";
    private static final String SERIAL_NUMBER = "BOUCHON00001";
    private static final String HARDWARE_VERSION = "1.0";
    private static final String FIRMWARE_VERSION = "105";
    private static final String MANUFACTURER_NAME = "Bouchon";
    private static final String SOFTWARE_VERSION = "105";
    private static final int MODEL = 200;
    private static final int FIRMWARE = 105;

    /**
     * Recorded activities: id, year - 2000, month, day, hour, minute, sport, number of points
     * (even), latitude and longitude of the start (micro-degrees).
     */
    private static final int[][] ACTIVITIES = {
            {1, 24, 5, 12, 8, 30, 0, 40, 45764000, 4835700},
            {2, 24, 5, 14, 18, 5, 1, 60, 47218400, -1553600}};

    /** Frame ending a transfer: 20 x 0xFF. */
    protected static final byte[] END = new byte[20];
    /** Frame of a watch not ready yet: 19 x 0xFF then 0xEE. */
    protected static final byte[] NOT_READY = new byte[20];

    static {
        // New byte arrays are all zeros, so both frames are filled once, when the class loads.
        Arrays.fill(END, (byte) 0xFF);
        Arrays.fill(NOT_READY, (byte) 0xFF);
        // Only the last byte differs from END.
        NOT_READY[19] = (byte) 0xEE;
    }

    private transient IDeviceListener mDeviceListener;
    private transient IDataTransfert mDataListener;
    private transient IInitialisationListener mInitialisationListener;
    private transient Handler mHandler;
    private boolean mConnected;

    /** Activities still on the watch. */
    private final ArrayList<int[]> mActivities = new ArrayList<>(Arrays.asList(ACTIVITIES));

    /** Frames answering the last command, and the index of the one the next read gives. */
    private List<byte[]> mFrames = new ArrayList<>();
    /**
     * Reads past the last frame give END (see nextFrame).
     */
    private int mIndex;

    //	====================================================================================================================
    //	FRAMES
    //	====================================================================================================================

    /**
     * Header frames of one recorded activity (see ACTIVITIES): header 1, header 2, training
     * header.
     */
    public static List<byte[]> headerFrames(int[] activity) {
        // Every header value scales with the number of points: e.g. 40 points give 560 m, 200 s
        // and 20 kcal.
        int points = activity[7];
        byte[] header1 = new byte[20];
        put(header1, 0, 14 * points, 4);   // distance (m)
        put(header1, 4, 5 * points, 2);    // duration (s)
        put(header1, 6, 104, 2);           // average speed
        put(header1, 8, 108, 2);           // maximum speed
        put(header1, 10, points / 2, 2);   // kcal
        header1[12] = (byte) 134;          // average HR
        header1[13] = (byte) 149;          // maximum HR
        for (int i = 1; i <= 5; i++) {
            // Bytes 14 to 18 hold activity[1] to activity[5].
            header1[13 + i] = (byte) activity[i];   // year - 2000, month, day, hour, minute
        }
        // Header 1 carries the activity id in byte 19, where the other frames carry their type.
        header1[19] = (byte) activity[0];

        byte[] header2 = frame(0xFA);
        put(header2, 0, points, 2);
        header2[3] = 1;                    // HR on, outdoor
        put(header2, 4, 30, 2);            // climb up
        put(header2, 6, 28, 2);            // climb down
        // The sport number goes to byte 8 and the activity id to byte 18.
        header2[8] = (byte) activity[6];
        header2[18] = (byte) activity[0];

        byte[] training = frame(0xF0);
        training[18] = (byte) activity[0];
        // A new mutable list of freshly built arrays: callers add to it, and withBadHeartRate
        // edits its frames in place.
        return new ArrayList<>(Arrays.asList(header1, header2, training));
    }

    /**
     * Data frames of one recorded activity (see ACTIVITIES): a GPS frame per point, five
     * seconds apart, and after every second one the points frame of the two.
     */
    public static List<byte[]> dataFrames(int[] activity) {
        List<byte[]> frames = new ArrayList<>();
        byte[] points = null;
        for (int i = 0; i < activity[7]; i++) {
            byte[] gps = frame(0xF1);
            // Each point moves 120 micro-degrees north and 40 east. e.g. point 3 of activity 1 is
            // at 45764360, 4835820.
            put(gps, 0, activity[8] + 120L * i, 4);   // latitude
            put(gps, 4, activity[9] + 40L * i, 4);    // longitude
            put(gps, 8, 14 * i, 4);                   // distance (m)
            put(gps, 12, 5 * i, 2);                   // stopwatch (s)
            gps[14] = 3;                              // 3D fix
            // 160 to 169, the only little-endian field here; put() writes big-endian.
            int elevation = 160 + i % 10;             // little-endian
            gps[15] = (byte) elevation;
            gps[16] = (byte) (elevation >> 8);
            frames.add(gps);

            // Two records per points frame, at offset 0 and 10. An even point is at 0 and starts a
            // new frame, and the odd point after it completes and adds the frame. With an odd
            // point count the last frame is never added, hence the even counts in ACTIVITIES.
            int record = (i % 2) * 10;
            if (record == 0) {
                points = frame(0xF2);
            }
            put(points, record, 5 * i, 2);                    // stopwatch (s)
            put(points, record + 2, 100 + i % 9, 2);          // speed
            put(points, record + 4, i / 2, 2);                // kcal
            points[record + 6] = (byte) (120 + i % 30);       // HR
            // A lap is flagged on every 20th point (i = 19, 39, ...).
            points[record + 7] = (byte) (i % 20 == 19 ? 1 : 0);   // lap
            points[record + 8] = (byte) (80 + i % 5);         // cadence
            if (record == 10) {
                frames.add(points);
            }
        }
        // e.g. 40 points give 40 GPS frames and 20 points frames, 60 in all, before END is added.
        return frames;
    }

    private static byte[] frame(int type) {
        byte[] frame = new byte[20];
        // The type is in the last byte; the other 19 start at zero.
        frame[19] = (byte) type;
        return frame;
    }

    /** Writes value big-endian on size bytes. */
    private static void put(byte[] frame, int offset, long value, int size) {
        // Big-endian, keeping only the low size bytes: e.g. 560 on 4 bytes gives 00 00 02 30.
        for (int i = size - 1; i >= 0; i--) {
            frame[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Frames the watch answers to a command, or null for the commands moving in the current
     * answer (next / same frame again).
     */
    protected List<byte[]> answer(byte[] command) {
        // The activity id is byte 3 read unsigned. Shorter commands get -1, which matches no
        // activity.
        int id = command.length > 3 ? command[3] & 0xFF : -1;
        switch (command[0]) {
            case 0x01:
                return headerStream();
            case 0x11:
                return activityStream(id);
            case 0x21:
                byte[] settings = new byte[20];
                put(settings, 0, MODEL, 2);
                put(settings, 2, FIRMWARE, 2);
                return Collections.singletonList(settings);
            case 0x51:
                // An unknown id finds null and removes nothing; the command is echoed back either
                // way.
                mActivities.remove(findActivity(id));
                return Collections.singletonList(command);
            case 0x52:
                mActivities.clear();
                return Collections.singletonList(command);
            default:
                return null;
        }
    }

    /** Header 1 of activity 2 with an average heart rate out of range (251), for the _Invalid watches. */
    protected static List<byte[]> withBadHeartRate(List<byte[]> frames) {
        for (byte[] frame : frames) {
            // header 1 of activity 2 (byte 19 is its id)
            if (frame[19] == 2) {
                frame[12] = (byte) 251;
            }
        }
        return frames;
    }

    /** Headers of every activity on the watch, then the end frame. */
    protected List<byte[]> headerStream() {
        List<byte[]> frames = new ArrayList<>();
        for (int[] activity : mActivities) {
            frames.addAll(headerFrames(activity));
        }
        // END is one shared array; nothing may write into it.
        frames.add(END);
        return frames;
    }

    /** Data of one activity (none if the watch does not hold it), then the end frame. */
    protected List<byte[]> activityStream(int id) {
        int[] activity = findActivity(id);
        // An id the watch does not hold gives END alone.
        List<byte[]> frames = activity == null ? new ArrayList<>() : dataFrames(activity);
        frames.add(END);
        return frames;
    }

    private int[] findActivity(int id) {
        for (int[] activity : mActivities) {
            if (activity[0] == id) {
                return activity;
            }
        }
        return null;
    }

    //	====================================================================================================================
    //	CALLBACKS
    //	====================================================================================================================

    protected void post(Runnable runnable) {
        // Created on first use, including after deserialization, when the transient handler is
        // null.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(runnable);
    }

    /** Gives data to the data listener of the moment: received from the watch, or just written. */
    protected void deliver(final byte[] data, final boolean received) {
        // The listener is read when the runnable runs, not when it is posted, so a listener set in
        // between gets the data.
        post(() -> {
            if (mDataListener != null) {
                if (received) {
                    mDataListener.onReceiveData(data);
                } else {
                    mDataListener.onSendingData(data);
                }
            }
        });
    }

    //	====================================================================================================================
    //	ICONNECTIVITY
    //	====================================================================================================================

    @Override
    public void init(Context context, IDeviceListener deviceListener, IDataTransfert dataListener) {
        mDeviceListener = deviceListener;
        mDataListener = dataListener;
        post(() -> {
            if (mDeviceListener != null) {
                mDeviceListener.onReady();
            }
        });
    }

    @Override
    public void connect(GDeviceInfo info) {
        // Both posts run on the main looper in order: onConnecting always comes before
        // onConnected. isConnected() is still false right after connect() returns.
        post(() -> {
            if (mDeviceListener != null) {
                mDeviceListener.onConnecting();
            }
        });
        post(() -> {
            mConnected = true;
            if (mDeviceListener != null) {
                mDeviceListener.onConnected();
            }
        });
    }

    @Override
    public boolean disconnect() {
        post(() -> {
            // Only a connected watch reports onDisconnect, so a second disconnect gives no second
            // callback.
            if (mDeviceListener != null && mConnected) {
                mDeviceListener.onDisconnect();
            }
            mConnected = false;
        });
        return true;
    }

    @Override
    public void stop() {
        // Takes effect at once; runnables still pending then find null listeners and call nothing.
        mConnected = false;
        mDeviceListener = null;
        mDataListener = null;
        mInitialisationListener = null;
    }

    @Override
    public void unregisterBroadcast(boolean unBindService) {
        if (unBindService) {
            stop();
        }
    }

    @Override
    public void sendData(String data) {
        byte[] command = Utils.hexStringToByteArray(data);
        List<byte[]> frames = answer(command);
        // A command with an answer replaces the current frames and restarts at the first. 0x02 and
        // 0x12 move to the next frame. The command itself is always given back to onSendingData.
        if (frames != null) {
            mFrames = frames;
            mIndex = 0;
        } else if (command[0] == 0x02 || command[0] == 0x12) {
            // Past the last frame, reads give END.
            mIndex++;
        }
        // 0x03 and 0x13 ask for the same frame again
        deliver(command, false);
    }

    @Override
    public void readData() {
        deliver(nextFrame(), true);
    }

    /** The frame the next read gives. */
    protected byte[] nextFrame() {
        return mIndex < mFrames.size() ? mFrames.get(mIndex) : END;
    }

    /**
     * The watch's frames characteristic is the only one with a descriptor written.
     */
    @Override
    public void initNotification() {
        post(() -> {
            if (mDeviceListener != null) {
                mDeviceListener.onConnect();
            }
            if (mInitialisationListener != null) {
                mInitialisationListener.onWriteDescriptor();
            }
        });
    }

    /** The watch has no scale characteristic: nothing happens, as with BLE. */
    @Override
    public void initIndicate(String characteristicName) {
    }

    @Override
    public void initNotify(String characteristicName) {
    }

    @Override
    public void initRead(String characteristicName) {
    }

    @Override
    public void sendDataOnMove(String data) {
    }

    @Override
    public void getSerialNumber() {
        // The version and name strings are plain ASCII, so the default charset gives one byte per
        // character.
        deliver(SERIAL_NUMBER.getBytes(), true);
    }

    @Override
    public void getHardwareVersion() {
        deliver(HARDWARE_VERSION.getBytes(), true);
    }

    @Override
    public void getFirmwareVersion() {
        deliver(FIRMWARE_VERSION.getBytes(), true);
    }

    @Override
    public void getManufactureName() {
        deliver(MANUFACTURER_NAME.getBytes(), true);
    }

    @Override
    public void getSoftwareVersion() {
        deliver(SOFTWARE_VERSION.getBytes(), true);
    }

    @Override
    public void listAvailableDevice(final IScanDeviceListener listener, boolean scanForever) {
        post(() -> {
            if (listener != null) {
                // One fixed device, reported once, whether or not scanForever is set.
                listener.onDeviceFound(DEVICE_NAME, MAC_ADDRESS, "");
            }
        });
    }

    @Override
    public void stopLeScan() {
    }

    @Override
    public void setDataListener(IDataTransfert listener) {
        mDataListener = listener;
    }

    @Override
    public void setDeviceListener(IDeviceListener deviceListener) {
        mDeviceListener = deviceListener;
    }

    @Override
    public IDeviceListener getDeviceListener() {
        return mDeviceListener;
    }

    @Override
    public void setInitialisationListener(IInitialisationListener initialisationListener) {
        mInitialisationListener = initialisationListener;
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public int getType() {
        return BLE.BLE_TYPE;
    }

    @Override
    public String getFullName() {
        return "Simulated Bluetooth Low Energy";
    }

    @Override
    public String getName() {
        return NAME;
    }
}
