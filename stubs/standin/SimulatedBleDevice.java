// Stand-in for a Bluetooth LE device (the app's scale or watch), which can't be had here: what it
// advertises, the GATT services it offers, and how it answers what the app writes. It is not a
// radio: a test bench carries frames between it and the app's BluetoothGatt as Robolectric
// shadows it. The device's own rules live in its subclasses.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public abstract class SimulatedBleDevice {

    /** What the device can do towards the app over its connection. */
    public interface Link {
        /** Sends a notification or indication of the characteristic with this value. */
        void notify(UUID characteristic, byte[] value);

        /** Drops the connection from the device's side. */
        void disconnect();
    }

    /** The device's Bluetooth address, "AA:BB:CC:DD:EE:FF". */
    public abstract String address();

    /** The local name it advertises now; null while it does not advertise. */
    public abstract String name();

    /** Its services with their characteristics (values it serves to reads set on them). */
    public abstract List<BluetoothGattService> services();

    /** Handles a value the app wrote to one of its characteristics. */
    public abstract void onWrite(UUID characteristic, byte[] value, Link link);

    /** Called when the app turns notifications or indications of a characteristic on. */
    public void onSubscribed(UUID characteristic, Link link) {
    }

    /** The advertising record: flags, then the complete local name. */
    public byte[] scanRecord() {
        byte[] name = name().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        return record.toByteArray();
    }

    /** A primary service holding these characteristics. */
    protected static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * A characteristic with these properties (BluetoothGattCharacteristic.PROPERTY_*); one that
     * notifies or indicates has its client configuration descriptor (0x2902).
     */
    protected static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }
}
