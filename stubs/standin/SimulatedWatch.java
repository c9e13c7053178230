// Stand-in for the app's GPS watch (type 2000), which can't be had here: it plays the watch's side
// of the V3 exchange. It advertises "ONmove <model>", serves its serial number, answers the
// settings request with its model and firmware, pushes the header list and an activity's frames as
// notifications (one every FRAME_INTERVAL ms, then the all-0xFF end frame), deletes one or all of
// its activities and echoes each fast-fix packet, keeping the file it received. The frames of an
// activity are those the app's simulated connectivity BouchonBLE builds.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.pririlio.onconnect.api.connectivity.BouchonBLE;
import com.pririlio.onconnect.api.connectivity.ble.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replies go out on the main looper, one every FRAME_INTERVAL ms after the write, so they reach
 * the app only as the test's looper advances; a real watch sends them over the air.
 */
public class SimulatedWatch extends SimulatedBleDevice {

    /** Time between two notifications of a stream, as the watch's link paces them. */
    public static final long FRAME_INTERVAL = 30;

    private static final UUID DATA = UUID.fromString(BluetoothLeService.UUID_CHARACTERISTIC_WATCH_DATA);

    private final String mAddress;
    private final int mModel;
    private final int mFirmware;
    private final List<int[]> mSessions = new CopyOnWriteArrayList<>();
    private final List<BluetoothGattService> mServices;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final TreeMap<Integer, byte[]> mFastFix = new TreeMap<>();
    private boolean mFastFixEnded;

    /**
     * @param model    model number (200, 201, 202, 220, ... 502)
     * @param firmware firmware version number
     * @param sessions recorded activities, each as BouchonBLE's ACTIVITIES give one: id, year -
     *                 2000, month, day, hour, minute, sport, number of points (even), latitude and
     *                 longitude of the start (micro-degrees)
     */
    public SimulatedWatch(String address, String serialNumber, int model, int firmware, int[]... sessions) {
        mAddress = address;
        mModel = model;
        mFirmware = firmware;
        mSessions.addAll(Arrays.asList(sessions));
        BluetoothGattCharacteristic serial = characteristic(BluetoothLeService.UUID_CHARACTERISTIC_SERIAL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ);
        serial.setValue(serialNumber.getBytes(StandardCharsets.US_ASCII));
        mServices = List.of(service(BluetoothLeService.UUID_SERVICE_DEVICE_INFORMATION, serial),
                service(BluetoothLeService.UUID_SERVICE_WATCH_DATA, characteristic(BluetoothLeService.UUID_CHARACTERISTIC_WATCH_DATA,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    public String address() {
        return mAddress;
    }

    /** "ONmove 200", "ONmove 220" or "ONmove 500" (the regional variants advertise their family). */
    @Override
    public String name() {
        return "ONmove " + mModel / 10 * 10;
    }

    @Override
    public List<BluetoothGattService> services() {
        return mServices;
    }

    /** Ids of the activities still on the watch. */
    public List<Integer> activityIds() {
        List<Integer> ids = new ArrayList<>();
        for (int[] session : mSessions) {
            ids.add(session[0]);
        }
        return ids;
    }

    /** The fast-fix file received so far, its packets in index order; null before the first. */
    public synchronized byte[] fastFixFile() {
        if (mFastFix.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] packet : mFastFix.values()) {
            file.write(packet, 0, packet.length);
        }
        return file.toByteArray();
    }

    /** True once the fast-fix end frame came. */
    public synchronized boolean fastFixEnded() {
        return mFastFixEnded;
    }

    @Override
    public void onWrite(UUID characteristic, byte[] command, Link link) {
        if (!DATA.equals(characteristic)) {
            return;
        }
        List<byte[]> frames = new ArrayList<>();
        int id = command[3] & 0xFF;
        switch (command[0]) {
            case 0x01:
                for (int[] session : mSessions) {
                    frames.addAll(BouchonBLE.headerFrames(session));
                }
                frames.add(end());
                break;
            case 0x11:
                int[] session = find(id);
                if (session != null) {
                    frames.addAll(BouchonBLE.dataFrames(session));
                }
                frames.add(end());
                break;
            case 0x21:
                byte[] settings = new byte[20];
                settings[0] = (byte) (mModel >> 8);
                settings[1] = (byte) mModel;
                settings[2] = (byte) (mFirmware >> 8);
                settings[3] = (byte) mFirmware;
                frames.add(settings);
                break;
            case 0x51:
                mSessions.remove(find(id));
                frames.add(command);
                break;
            case 0x52:
                mSessions.clear();
                frames.add(command);
                break;
            case 0x61:
                frames.add(fastFix(command));
                break;
            default:
                return;
        }
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            mMain.postDelayed(() -> link.notify(DATA, frame), (i + 1) * FRAME_INTERVAL);
        }
    }

    /** Keeps a packet (index on bytes 1-2, length on byte 3) and echoes it; the end frame gets the end frame. */
    private synchronized byte[] fastFix(byte[] packet) {
        if (packet[3] == (byte) 0xFF) {
            mFastFixEnded = true;
            return end();
        }
        int index = (packet[1] & 0xFF) << 8 | packet[2] & 0xFF;
        if (index == 0) {
            mFastFix.clear();
            mFastFixEnded = false;
        }
        mFastFix.put(index, Arrays.copyOfRange(packet, 4, 4 + packet[3]));
        return packet;
    }

    private int[] find(int id) {
        for (int[] session : mSessions) {
            if (session[0] == id) {
                return session;
            }
        }
        return null;
    }

    private static byte[] end() {
        byte[] end = new byte[20];
        Arrays.fill(end, (byte) 0xFF);
        return end;
    }
}
