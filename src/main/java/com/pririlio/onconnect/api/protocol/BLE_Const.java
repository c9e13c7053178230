/*
 * Protocol constants shared by the BLE device classes: return codes, frame layout bytes, command
 * prefixes and complete commands written as hex strings, timeouts and GPS fix states. Commands are
 * sent as these strings, with any payload appended after the prefix in hex. DEBUG is the only
 * mutable field. BLE_OnScale700 and PutShareAsyncTask copy it into their own static final field
 * when they load, so changing it later does not affect classes already loaded.
 */
package com.pririlio.onconnect.api.protocol;

public class BLE_Const {

	// Return codes
	public static final int DATA_NOT_READY = 2;
	/**
	 * Together with DATA_NOT_READY (2), these must stay three distinct values.
	 */
	public static final int ALL_DATA_RECEIVED = 0;
	public static final int DATA_PARSED = 1;

	// Frames constants
	public static final int HEADER_LENGHT = 20;
	/**
	 * Offset 19 is the last byte of a HEADER_LENGHT-sized (20-byte) header.
	 */
	public static final int INDEX_BYTE_TYPE_DATA = 19;
	/**
	 * The (byte) casts store these markers as negative values (0xfa becomes -6), so compare bytes
	 * against these constants rather than against int literals such as 0xfa.
	 */
	public static final byte TRAME_DATA_HEADER_2 = (byte) 0xfa;
	public static final byte TRAME_DATA_HEADER_TRAINING = (byte) 0xf0;
	public static final byte TRAME_DATA_POINT = (byte) 0xf2;
	public static final byte TRAME_DATA_GPS = (byte) 0xf1;
	public static final int MAX_NB_TRAME_NOT_READY = 20;
	
	public static final int DEFAULT_START_YEAR = 2000;
	public static final int DEFAULT_NB_RETRY = 3;
	public static final int DEFAULT_MIN_PERCENT_TRANSFERT = 90;

	public static final int DISTANCE_TO_METRE_DIVIDER = 10;
	public static final int DISTANCE_TO_METRE_MULTIPLICATER = 10;
	public static final int DEFAULT_ELEVATION = 0;

	/**
	 * Command prefixes; the send methods append their payload hex directly after them, for example
	 * COMMAND_XOR_RESULT + result.
	 */
	public static final String COMMAND_XOR_RESULT = "20";
	public static final String COMMAND_INPUT_TIME = "02";
	public static final String COMMAND_UPDATE_FASTFIX = "61";
	public static final String COMMAND_BROADCAST_ID = "21";
	public static final String COMMAND_USER_INFORMATION = "51";
	public static final String COMMAND_USER_UNBIND = "53";
	public static final String COMMAND_GET_ACTIVITY = "110000";
	public static final String COMMAND_DELETE_ACTIVITY ="510000";  
	/**
	 * Complete commands that need no payload: a command byte followed by zero filler.
	 */
	public static final String COMMAND_GET_HEADER = "0100000000000000000000000000000000000000";
	public static final String COMMAND_GET_NEXT_HEADER = "0200000000000000000000000000000000000000";
	public static final String COMMAND_RE_GET_LAST_HEADER = "0300000000000000000000000000000000000000";
	public static final String COMMAND_GET_SETTINGS = "2100000000000000000000000000000000000000";	
	public static final String COMMAND_DELETE_ALL_ACTIVITY = "5200000000000000000000000000000000000000";
	public static final String COMMAND_GET_NEXT_DATA_FRAME = "1200000000000000000000000000000000000000";
	public static final String COMMAND_RE_GET_LAST_DATA_FRAME = "1300000000000000000000000000000000000000";
	public static final String COMMAND_DISCONNECT = "22";
	
	public static final String COMMAND_SELECTED_USER = "03";
	/**
	 * This has the same value, "53", as COMMAND_USER_UNBIND, so both names send the same device
	 * command.
	 */
	public static final String COMMAND_UNBIND_USER = "53";
	
	public static final String COMMAND_PAYLOAD_16 = "00000000000000000000000000000000";
	public static final String COMMAND_PAYLOAD_15 = "000000000000000000000000000000";
	public static final String COMMAND_PAYLOAD_17 = "0000000000000000000000000000000000";
	/**
	 * This uses the same "61" prefix as COMMAND_UPDATE_FASTFIX, followed by all-F filler instead
	 * of fast-fix data.
	 */
	public static final String COMMAND_END_UPDATE_FASTFIX = "61FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

	// Timeout Constants
	public static final long TIMEOUT_RESPONSE_DEVICE = 5;
	public static final long TIMEOUT_RESPONSE_DEVICE_GETHEADERS = 10;
	public static final long TIMEOUT_DISCONNECTING_DEVICE = 5;

	public static final int STATUS_GPS_3D_FIXED = 3;
	public static final int STATUS_GPS_2D_FIXED = 2;
	public static final int STATUS_GPS_NO_FIXED = 0;

	public static boolean DEBUG = true;
}
