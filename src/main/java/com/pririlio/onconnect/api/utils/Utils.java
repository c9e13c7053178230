package com.pririlio.onconnect.api.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Byte, hex and number conversions for the BLE frames. Multi-byte numbers are read big-endian;
 * callers reverse little-endian fields first (revertByteArray). Hex strings made here are
 * lowercase, and hex strings read here may be either case.
 */
public class Utils {

    /**
     * Lowercase digits. The log form is uppercased afterwards.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * @param log false: plain lowercase hex, two digits per byte ("a10f"); true: the log form,
     *            uppercase bytes separated by spaces ("A1 0F")
     * @return "" for a null array
     */
    public static String byteArrayToHexString(byte[] data, boolean log) {
        if (data == null) {
            return "";
        }
        // Three characters per byte fits the log form: two digits and a space.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (log && i > 0) {
                sb.append(' ');
            }
            // The mask drops the sign bits that >> 4 brings in for negative bytes: 0xA1 gives
            // "a1".
            sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]).append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return log ? sb.toString().toUpperCase(Locale.US) : sb.toString();
    }

    /**
     * "a10F" gives {0xA1, 0x0F}: two hex digits per byte, either case.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd last digit is ignored. A non-hex character is not checked: Character.digit gives
        // -1, and it is added as such.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * One byte as two hex digits: 7 gives "07".
     */
    public static String intToHex(int value) {
        // Only the low byte is shown: 300 gives "2c".
        return String.format(Locale.US, "%02x", value & 0xFF);
    }

    /**
     * Two bytes, big-endian, as four hex digits: 300 gives "012c" (the packet index of a
     * fast-fix frame).
     */
    public static String intToByteArray(int value) {
        // Only the low two bytes are kept: 70000 gives "1170".
        return String.format(Locale.US, "%04x", value & 0xFFFF);
    }

    /**
     * One byte holding the low byte of the value (a field of a scale frame): 30 gives {0x1E}.
     */
    public static byte[] intToBytes(int value) {
        // 300 gives {0x2C}.
        return new byte[]{(byte) value};
    }

    /**
     * Number of 16-byte packets needed for len bytes: 33 gives 3.
     */
    public static int nbPacket(int len) {
        // 0 gives 0, 16 gives 1, 17 gives 2.
        return (len + 15) / 16;
    }

    /**
     * True when both frames hold the same bytes (or both are null).
     */
    public static boolean newFrameEgalToLast(byte[] lastFrame, byte[] newFrame) {
        return Arrays.equals(lastFrame, newFrame);
    }

    /**
     * Date and time of a millisecond timestamp, 0 meaning now.
     */
    public static String printDate(long time) {
        Date date = time == 0 ? new Date() : new Date(time);
        // A new formatter on each call, since SimpleDateFormat cannot be shared across threads. It
        // uses the default time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * A reversed copy of the array.
     */
    public static byte[] revertByteArray(byte[] array) {
        return revertByteArray(array, 0, array.length);
    }

    /**
     * A reversed copy of array[start..end[: ({1, 2, 3, 4}, 1, 3) gives {3, 2}.
     */
    public static byte[] revertByteArray(byte[] array, int start, int end) {
        // end must not be less than start, or the array size is negative and an exception follows.
        byte[] result = new byte[end - start];
        for (int i = 0; i < result.length; i++) {
            result[i] = array[end - 1 - i];
        }
        return result;
    }

    /**
     * The whole array read as a signed big-endian number.
     */
    public static long bytesArrayToLong(byte[] array) {
        return bytesArrayToLong(array, 0, array.length);
    }

    /**
     * array[start..end[ read as a signed big-endian number of that width: {0xFF, 0xFF, 0xFF,
     * 0xFE} gives -2, {0x02, 0xE9, 0x7E, 0x25} gives 48856613.
     */
    public static long bytesArrayToLong(byte[] array, int start, int end) {
        // The first byte is kept signed so its sign spreads through the result: {0x80} gives -128.
        // Only the last 8 bytes survive.
        long value = array[start];
        for (int i = start + 1; i < end; i++) {
            value = (value << 8) | (array[i] & 0xFF);
        }
        return value;
    }

    /**
     * array[start..end[ read as an unsigned big-endian number: {0xFF, 0xFF} gives 65535.
     */
    public static int bytesArrayToInt(byte[] array, int start, int end) {
        // Unsigned only up to three bytes. With four, a set top bit makes it negative: {0xFF,
        // 0xFF, 0xFF, 0xFF} gives -1.
        int value = 0;
        for (int i = start; i < end; i++) {
            value = (value << 8) | (array[i] & 0xFF);
        }
        return value;
    }

    /**
     * The first two bytes read as a signed big-endian (two's complement) short: {0xFF, 0xF6}
     * gives -10.
     */
    public static short bytesArrayComplementToShort(byte[] array) {
        // The array needs at least two bytes.
        return (short) ((array[0] << 8) | (array[1] & 0xFF));
    }

    /**
     * The byte as an unsigned value, 0 to 255.
     */
    public static int UByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Hex digits to the text they encode, one character per byte: "4a6f" gives "Jo".
     */
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            // An odd last digit is dropped. Each byte becomes one char, so "c3a9" gives two
            // characters, not UTF-8 text.
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * Hex digits to bits, four per digit, most significant first: "81" gives "10000001".
     */
    public static String hexToBinary(String hex) {
        // parseLong is signed: an empty string, more than 16 digits, or 16 digits with the top bit
        // set throw NumberFormatException.
        StringBuilder sb = new StringBuilder(Long.toBinaryString(Long.parseLong(hex, 16)));
        // Leading zeros are restored: "0f" gives "00001111".
        while (sb.length() < hex.length() * 4) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
