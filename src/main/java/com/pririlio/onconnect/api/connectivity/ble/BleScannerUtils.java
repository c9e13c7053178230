package com.pririlio.onconnect.api.connectivity.ble;

import java.nio.charset.StandardCharsets;

/**
 * Reads the advertising data of a scan record.
 */
public class BleScannerUtils {

    private static final int AD_TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Parses the AD structures (length, type, data) of a scan record; the record ends at a zero
     * length or at its end.
     *
     * @param scanRecord the raw advertising data
     * @return the data found, its name null when none is advertised
     */
    public static BleAdvertisedData parseAdertisedData(byte[] scanRecord) {
        BleAdvertisedData advertisedData = new BleAdvertisedData();
        int offset = 0;
        // At least two bytes (length and type) must remain. A null record gives data with a null
        // name.
        while (scanRecord != null && offset < scanRecord.length - 1) {
            int length = scanRecord[offset] & 0xFF;
            // A zero length ends the record. A structure running past the end stops the parse
            // instead of reading out of bounds.
            if (length == 0 || offset + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[offset + 1] & 0xFF;
            // the complete name wins over a shortened one
            if (type == AD_TYPE_COMPLETE_LOCAL_NAME
                    || (type == AD_TYPE_SHORTENED_LOCAL_NAME && advertisedData.mName == null)) {
                // The name is the length - 1 bytes after the type: {0x05, 0x09, 'A', 'B', 'C',
                // 'D'} gives "ABCD". trim drops trailing NULs and spaces.
                advertisedData.mName = new String(scanRecord, offset + 2, length - 1, StandardCharsets.UTF_8).trim();
            }
            // The next structure starts after this length byte and its length bytes.
            offset += 1 + length;
        }
        return advertisedData;
    }

    /**
     * What a device advertises.
     */
    public static class BleAdvertisedData {

        private String mName;

        public String getName() {
            return mName;
        }
    }
}
