// Stand-in for the app's Bluetooth scale (Scale 700), which can't be had here: it plays the
// scale's side of the exchange the app's OnScale700 / BLE_OnScale700 drive. It advertises
// "1Scale 700" in pairing mode and "0Scale 700" while it holds weighings (nothing otherwise), holds
// 8 profile slots, a password, the account it was paired with, its clock and the weighings put on
// it, answers pairing with its password, challenges the app and checks the XOR answer, and sends
// its weighings as weight and append frames once the app is authenticated.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class SimulatedScale extends SimulatedBleDevice {

    private static final String SERVICE_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String HARDWARE_VERSION = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String FIRMWARE_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String SOFTWARE_VERSION = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_WEIGHT_SCALE = "0000181d-0000-1000-8000-00805f9b34fb";
    private static final UUID MEASUREMENT = UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("6e4f2001-8c3a-4b5e-9d21-7f0a3c5e2b10");
    private static final UUID APPEND_MEASUREMENT = UUID.fromString("6e4f2002-8c3a-4b5e-9d21-7f0a3c5e2b10");
    private static final UUID UPLOAD_INFORMATION = UUID.fromString("6e4f2003-8c3a-4b5e-9d21-7f0a3c5e2b10");
    private static final UUID INTERMEDIATE_MEASUREMENT = UUID.fromString("6e4f2004-8c3a-4b5e-9d21-7f0a3c5e2b10");

    /** The scale counts seconds from 2010-01-01 00:00 in Paris. */
    private static final long EPOCH_2010 = LocalDateTime.of(2010, 1, 1, 0, 0).atZone(ZoneId.of("Europe/Paris")).toEpochSecond();

    /** What a profile slot holds; an empty name is a free slot. */
    public static final class Slot {
        public String name = "";
        public int age;
        public int height;
        public int gender;
    }

    /** A weighing held for a profile (1-8), stamped with the scale's clock. */
    public static final class Weighing {
        public final int profile;
        public final int grams;
        public final float fat;
        public final float water;
        public final float muscle;
        public final float bone;
        /** Seconds since 2010 on the scale's clock. */
        public final long time;
        /** False for a measurement the scale flags as not normal. */
        public boolean normal = true;

        private Weighing(int profile, int grams, float fat, float water, float muscle, float bone, long time) {
            this.profile = profile;
            this.grams = grams;
            this.fat = fat;
            this.water = water;
            this.muscle = muscle;
            this.bone = bone;
            this.time = time;
        }
    }

    public final Slot[] slots = new Slot[8];
    public final byte[] password = {0x5a, 0x3c, (byte) 0x96, 0x0f};
    /** The account the app paired with (the last 8 characters of its ldid), null before. */
    public String account;
    public final List<Weighing> weighings = new ArrayList<>();

    private final List<BluetoothGattService> mServices;
    private final Random mRandom = new Random(700);
    private boolean mPairing;
    private long mClockOffset;
    private byte[] mChallenge;

    public SimulatedScale() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
        int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        BluetoothGattService information = service(SERVICE_DEVICE_INFORMATION,
                characteristic(SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ),
                characteristic(HARDWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ),
                characteristic(FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ),
                characteristic(MANUFACTURER_NAME, BluetoothGattCharacteristic.PROPERTY_READ),
                characteristic(SOFTWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ));
        String[] values = {"SC7000001234", "H1.0", "F1.2", "Simulated scales", "S1.0"};
        for (int i = 0; i < values.length; i++) {
            information.getCharacteristics().get(i).setValue(values[i]);
        }
        mServices = Arrays.asList(information, service(SERVICE_WEIGHT_SCALE,
                characteristic(COMMAND.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(MEASUREMENT.toString(), indicate),
                characteristic(APPEND_MEASUREMENT.toString(), indicate),
                characteristic(UPLOAD_INFORMATION.toString(), indicate),
                characteristic(INTERMEDIATE_MEASUREMENT.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    /** The user holds the scale's pairing button: it advertises for pairing until told to disconnect. */
    public synchronized void pairingMode() {
        mPairing = true;
    }

    /** Someone steps on the scale and it recognises them as this profile (1-8). */
    public synchronized Weighing weigh(int profile, int grams, float fat, float water, float muscle, float bone) {
        Weighing weighing = new Weighing(profile, grams, fat, water, muscle, bone, clock());
        weighings.add(weighing);
        return weighing;
    }

    /** The scale's clock, seconds since 2010. */
    private long clock() {
        return System.currentTimeMillis() / 1000 - EPOCH_2010 + mClockOffset;
    }

    @Override
    public String address() {
        // Every SimulatedScale gives this one fixed address, whereas each real Bluetooth scale has
        // its own.
        return "00:1A:7D:70:00:01";
    }

    @Override
    public synchronized String name() {
        if (mPairing) {
            return "1Scale 700";
        }
        return weighings.isEmpty() ? null : "0Scale 700";
    }

    @Override
    public List<BluetoothGattService> services() {
        return mServices;
    }

    /**
     * Once the app listens to all it offers (the intermediate measurement comes last), the scale
     * opens the session: its password when pairing, else a challenge.
     */
    @Override
    public synchronized void onSubscribed(UUID characteristic, Link link) {
        if (!characteristic.equals(INTERMEDIATE_MEASUREMENT)) {
            return;
        }
        if (mPairing) {
            link.notify(UPLOAD_INFORMATION, frame(0xa0, password));
        } else {
            challenge(link);
        }
    }

    @Override
    public synchronized void onWrite(UUID characteristic, byte[] value, Link link) {
        switch (value[0]) {
            case 0x21: // account id: pairing goes on with a challenge
                account = new String(value, 1, value.length - 1, StandardCharsets.US_ASCII);
                challenge(link);
                break;
            case 0x20: // the answer: password XOR challenge
                byte[] expected = new byte[4];
                for (int i = 0; i < 4; i++) {
                    expected[i] = (byte) (password[i] ^ mChallenge[i]);
                }
                if (!Arrays.equals(expected, Arrays.copyOfRange(value, 1, 5))) {
                    link.disconnect();
                } else if (mPairing) {
                    for (int i = 0; i < slots.length; i++) {
                        byte[] name = Arrays.copyOf(slots[i].name.getBytes(StandardCharsets.US_ASCII), 18);
                        link.notify(UPLOAD_INFORMATION, frame(0x83, new byte[]{(byte) (i + 1)}, name));
                    }
                } else {
                    for (Weighing weighing : weighings) {
                        link.notify(MEASUREMENT, weightFrame(weighing));
                        link.notify(APPEND_MEASUREMENT, appendFrame(weighing));
                    }
                    weighings.clear();
                }
                break;
            case 0x02: // time
                mClockOffset += littleEndian(value, 1, 4) - clock();
                break;
            case 0x03: // name of a slot
                int end = value.length;
                while (end > 2 && value[end - 1] == 0) {
                    end--;
                }
                slots[value[1] - 1].name = new String(value, 2, end - 2, StandardCharsets.US_ASCII);
                break;
            case 0x51: // 07, slot, age, height, gender (x10 in the low 12 bits), goals
                Slot slot = slots[value[2] - 1];
                slot.age = value[3] & 0xFF;
                slot.height = value[4] & 0xFF;
                slot.gender = ((value[5] & 0xFF) | (value[6] & 0x0F) << 8) / 10;
                break;
            case 0x22:
                mPairing = false;
                link.disconnect();
                break;
            default:
                break;
        }
    }

    private void challenge(Link link) {
        mChallenge = new byte[4];
        mRandom.nextBytes(mChallenge);
        link.notify(UPLOAD_INFORMATION, frame(0xa1, mChallenge));
    }

    /** Flags, weight in 10 g as uint24 LE, exponent 10^-2, then the profile in byte 17. */
    private static byte[] weightFrame(Weighing weighing) {
        byte[] frame = new byte[18];
        frame[0] = (byte) (weighing.normal ? 0x01 : 0x41);
        int weight = weighing.grams / 10;
        frame[1] = (byte) weight;
        frame[2] = (byte) (weight >> 8);
        frame[3] = (byte) (weight >> 16);
        frame[4] = (byte) 0xFE;
        frame[17] = (byte) weighing.profile;
        return frame;
    }

    /** Time LE, profile in byte 5, then fat, water, muscle and bone as SFLOATs with one decimal. */
    private static byte[] appendFrame(Weighing weighing) {
        byte[] frame = new byte[14];
        for (int i = 0; i < 4; i++) {
            frame[1 + i] = (byte) (weighing.time >> (8 * i));
        }
        frame[5] = (byte) weighing.profile;
        float[] values = {weighing.fat, weighing.water, weighing.muscle, weighing.bone};
        for (int i = 0; i < values.length; i++) {
            int mantissa = Math.round(values[i] * 10);
            frame[6 + 2 * i] = (byte) mantissa;
            frame[7 + 2 * i] = (byte) (0xF0 | (mantissa >> 8) & 0x0F);
        }
        return frame;
    }

    private static byte[] frame(int opcode, byte[]... parts) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(opcode);
        for (byte[] part : parts) {
            frame.write(part, 0, part.length);
        }
        return frame.toByteArray();
    }

    private static long littleEndian(byte[] bytes, int start, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[start + i] & 0xFF);
        }
        return value;
    }
}
