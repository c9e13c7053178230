/*
 * Decodes the 20-byte frames an activity device sends into GActivity objects and device info. The
 * public entry points parseHeaderActivity, parseActivity and parseDataSettings first test for an
 * all-0xFF end frame (returning 0), then for a no-data frame (returning 2 so the caller waits),
 * and otherwise dispatch on the last byte to a frame parser. Every field goes through
 * validateAndGetInt or validateAndGetLong, which throw ValueException when a value is outside its
 * range, so one bad field rejects the frame. Header parsing shares state between calls through the
 * static flags mOneHeaderKo and mSecondFrameReceived, so the header frames of one activity must be
 * fed in the order the device sends them.
 */
package com.pririlio.onconnect.api.utils;

import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.protocol.ProtocolUtils;
import com.pririlio.onconnect.api.protocol.ProtocoleException;
import com.pririlio.onconnect.api.protocol.ValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ParserUtils {
	private static final String	TAG						= ParserUtils.class.getSimpleName();
	private static final boolean	DEBUG					= BLE_Const.DEBUG;
	/**
	 * Set true when a header 2 or training header names an id not yet in the list, or when a
	 * training header arrives with no header 2 since the last header 1; parseHeaderActivity then
	 * parks the activity in activitiesHeader instead of reporting it and resets the flag.
	 */
	public static boolean			mOneHeaderKo			= false;
	/**
	 * Cleared by parseDataHeader1 and set by parseDataHeader2, so at the training header it tells
	 * whether the second header frame came in.
	 */
	public static boolean			mSecondFrameReceived	= false;
	public static boolean			isDeviceBusy			= false;

	/**
	 * Parse header activity (frames 1 & 2 if necessary)
	 * 
	 * @return 0 -> finish, 1 ok, 2 wait next data
	 */
	public static int parseHeaderActivity(byte[] value, ArrayList<GActivity> activitiesReceived, ArrayList<GActivity> activitiesHeader, IGActivityDevice.IGetHeaderListener listener,
			boolean trainingDuration) throws ProtocoleException {
		int activityId;
		int returnValue;

		// Must run before isDataReady, which returns true for an all-0xFF frame; swapping the
		// order would make an end frame be parsed as a header.
		if (isCommandFinish(value)) return 0;

		if (isDataReady(value)) {
			if (value.length != 20) throw new ProtocoleException("Data length is wrong --> Header default length = 20" + ", " + "header received length = " + value.length, value);
			// value[19] is a signed byte widened to int, so the cases compare against (byte) 0xF0,
			// which is -16; a plain 0xF0 would never match.
			final int type = value[19];
			switch (type) {

				case (byte) 0xF0: // Training header
					activityId = ParserUtils.parseDataHeaderTraining(value, activitiesReceived);
					if (listener != null) {
						final GActivity activityReceived = ParserUtils.getActivityFromList(activitiesReceived, activityId);
						final GActivity activityInHeader = ParserUtils.getActivityFromList(activitiesHeader, activityId);
						if (activityInHeader != null) {
							Log.w(TAG, "Activity is incomplete : " + activityId);
						} else {
							if (activityReceived != null) {
								// Example: header 1 for id 5 clears mSecondFrameReceived, header 2
								// for id 5 sets it and finds the id, so the flag stays false and
								// the training header reports the activity; if header 2 was lost,
								// the flag turns true and the activity is parked instead.
								mOneHeaderKo = mSecondFrameReceived ? mOneHeaderKo : true;
								if (!mOneHeaderKo) {
									listener.onNewHeader(activityReceived);
								} else {
									Log.w(TAG, "Activity is incomplete : " + activityId);
									activitiesHeader.add(activityReceived);
									mOneHeaderKo = false;
								}
							} else {
								Log.w(TAG, "Activity not found in list : " + activityId);
							}
						}
					}

					returnValue = 1;
					break;
				case (byte) 0xFA: // Header 2
					activityId = ParserUtils.parseDataHeader2(value, activitiesReceived);
					returnValue = 1;
					break;

				// Any other last byte is taken as header 1, whose last byte is the activity id,
				// checked to 0–199.
				default: // Header 1
					activityId = ParserUtils.parseDataHeader1(value, activitiesReceived);
					returnValue = 1;
					break;
			}
		} else {
			returnValue = 2;
		}
		return returnValue;
	}

	/**
	 * Parse of the GPS/Points Data
	 * 
	 * @return 0 -> finish, 1 ok, 2 wait next data
	 */
	public static int parseActivity(byte[] value, GActivity activityTemp) throws ProtocoleException {
		int returnValue;
		if (isCommandFinish(value)) return 0;

		if (isDataReady(value)) {
			if (value.length != 20) throw new ProtocoleException("Data length is wrong --> Header default length = 20" + ", " + "header received length = " + value.length, value);
			// Same signed-byte dispatch as in parseHeaderActivity.
			final int type = value[19];
			switch (type) {
				// GPS
				case (byte) 0xF1:
					parseGPSData(value, activityTemp);
					break;
				// Standard data points
				case (byte) 0xF2:
					parsePointData(value, activityTemp);
					break;
				default:
					// An unknown frame type aborts the transfer with an exception rather than
					// being skipped.
					throw new ProtocoleException("Unknown data type for get activity :" + value[19], value);
			}
			returnValue = 1;
		} else {
			returnValue = 2;
		}

		return returnValue;
	}

	/**
	 * Parse the GPS Data
	 */
	public static void parseGPSData(byte[] value, GActivity activityTemp) throws ProtocoleException {

		if (value.length != 20) throw new ProtocoleException("GPSData size is not correct (" + Utils.byteArrayToHexString(value, true) + ")", value);

		// Coordinates come as millionths of a degree, hence the ±90,000,000 and ±180,000,000
		// bounds and the division by 1,000,000 below.
		long latRaw = validateAndGetLong("GPS Latitude", value, 0, 4, -90000000, 90000000);
		long lonRaw = validateAndGetLong("GPS Longitude", value, 4, 8, -180000000, 180000000);
		long gpsDist = validateAndGetLong("GPS Distance", value, 8, 12, -1, Long.MAX_VALUE);
		// The stopwatch (bytes 12–13) is the timestamp shared by the GPoint and the GMeasure built
		// from this frame.
		int gpsTimeValue = validateAndGetInt("GPS Stopwatch", value, 12, 14, -1, 65535);
		// A single byte is read unsigned, so the -1 lower bound is never reached; values 5–255
		// throw.
		int gpsStatusValue = validateAndGetInt("GPS status", value, 14, 14, -1, 4);


		Log.d("DebugBLE:", Arrays.toString(value));
		getBytes(value, 15, 17);

		// bytes 15 & 16, reversed and read as a signed short, give the elevation
		short elevShort = getComplement(value, 15, 17);
		Log.e("- LOG : DebugBLE: elevation bin complement : " + Integer.toBinaryString(elevShort));
		Log.d("DebugBLE:", "elevation : " +elevShort);

		// Example: a raw 48856613 gives 48.856613; a float keeps only about seven significant
		// digits, so the last digit may be lost.
		float latitude = ( (float) latRaw) / 1000000;
		float longitude = ( (float) lonRaw) / 1000000;

		if (DEBUG) Log.i(TAG, "LOG : [GPS POINT] {stopwatch = " + gpsTimeValue + "; elevation = " + elevShort + "; latitude = " + latitude + "; longitude = " + longitude
				+ "; distance = " + gpsDist + "; gpsStatus = " + gpsStatusValue + "}");

		// Only fixes with status 3 are stored; other statuses and a null activity only produce the
		// log line.
		if (activityTemp != null && gpsStatusValue == 3) {
			GPoint gp = new GPoint(gpsTimeValue, latitude, longitude, elevShort);
			activityTemp.addGPoint(gp);

			GMeasure gm = new GMeasure(gpsTimeValue);
			// A distance of 0 or -1 is left out, so the measure may carry only its stopwatch.
			if (gpsDist > 0) gm.addValue(new GValue(ProtocolUtils.DISTANCE, gpsDist));
			activityTemp.addMeasure(gm);
		}

	}

	private static int validateAndGetElevation(byte[] value){
		int elevation = value[1]<<8 | 0xFFFF0000| Utils.UByte(value[0])<<0;

		Log.e("- LOG : DebugBLE: ELEVATION RECUE" + "" + " - ELEVATION : " + value[0] + " _ " + value[0]
						+ " = " + elevation
		);
		Log.e("- LOG : DebugBLE: elevation bin : " + Integer.toBinaryString(elevation)
				);

		if(elevation > Short.MAX_VALUE){
			Log.d("ParserUtils : elevation value was above boundaries and corrected. "+elevation);
			elevation = Short.MAX_VALUE - 1;
		}else if(elevation < Short.MIN_VALUE){
			Log.d("ParserUtils : elevation value was bellow boundaries and corrected. "+elevation);
			elevation = Short.MIN_VALUE + 1;
		}

		return elevation;
	}

	/**
	 * Parse the datapoint (RealTime informations (speed, laps...))
	 */
	public static void parsePointData(byte[] value, GActivity activityTemp) throws ProtocoleException {
		if (value.length != 20) {
			throw new ProtocoleException("PointDataFrame size is not correct (" + Utils.byteArrayToHexString(value, true) + ")", value);
		}
		// two points of 10 bytes per frame
		for (int i = 0; i < 20; i += 10) {

			// Each 10-byte point holds stopwatch (0–1), speed (2–3), kcal (4–5), HR (6), lap flag
			// (7) and cadence (8); byte 9 is not read.
			int gpsTimeValue = validateAndGetInt("Data Stopwatch", value, i + 0, i + 2, 0, 65535);
			int speedValue = validateAndGetInt("Data Speed", value, i + 2, i + 4, 0, 65535);
			int kcalValue = validateAndGetInt("Data Kcal", value, i + 4, i + 6, 0, 65535);
			int hrValue = validateAndGetInt("Data HR", value, i + 6, i + 6, 0, 255);
			Log.d("ParserUtils", "LOG : HR value in point : "+hrValue);
			
			// A lap byte other than 0 or 1 throws, and if that happens in the second point, the
			// first point's measure has already been added.
			int lapValue = validateAndGetInt("Data Lap", value, i + 7, i + 7, 0, 1);
			int cadValue = validateAndGetInt("Data Cadence", value, i + 8, i + 8, 0, 255);

			// Speed is stored scaled by 10, e.g. a raw 123 becomes 1230, the same scaling as the
			// header's average and maximum speeds.
			speedValue = speedValue * 10;

			if (DEBUG) {
				Log.i(TAG, "LOG : [DATAPOINT] {frame : " + Utils.byteArrayToHexString(value, true) + " }");
				Log.i(TAG, "LOG : [DATAPOINT] {stopwatch = " + gpsTimeValue + "; speed = " + speedValue + "; kcal = " + kcalValue + "; HR = " + hrValue + "; lap = " + lapValue
						+ "; cad = " + cadValue + "}");
			}
			// Zero values are left out of the measure, so an all-zero point still adds a measure
			// holding only its stopwatch.
			if (activityTemp != null) {
				GMeasure gm = new GMeasure(gpsTimeValue);
				if (kcalValue > 0) gm.addValue(new GValue(ProtocolUtils.CALORIES_BURN, kcalValue));
				if (speedValue > 0) gm.addValue(new GValue(ProtocolUtils.CURRENT_SPEED, speedValue));
				if (lapValue > 0) gm.addValue(new GValue(ProtocolUtils.LAP, lapValue));
				if (hrValue > 0) gm.addValue(new GValue(ProtocolUtils.CURRENT_HR, hrValue));
				if (cadValue > 0) gm.addValue(new GValue(ProtocolUtils.CURRENT_CADENCE, cadValue));
				activityTemp.addMeasure(gm);
			}
		}

	}

	/**
	 * Parse Header 1
	 */
	public static int parseDataHeader1(byte[] value, ArrayList<GActivity> activitiesReceived) throws ProtocoleException {
		if (value.length != 20) throw new ProtocoleException("Header size is not correct (" + Utils.byteArrayToHexString(value, true) + ")", value);
		// A header 1 frame ending in 0xFE is refused here.
		if (isTrame0xFE(value)) throw new ProtocoleException("Header data received is not correct (" + Utils.byteArrayToHexString(value, true) + ")", value);

		long distanceTemp = validateAndGetLong("Header total distance (meters)", value, 0, 4, 0, Integer.MAX_VALUE);
		int durationTemp = validateAndGetInt("Header total duration", value, 4, 6, 0, 65535);
		int speedTempAvg = validateAndGetInt("Header average speed", value, 6, 8, 0, 65535);
		int speedTempMax = validateAndGetInt("Header maximum speed", value, 8, 10, 0, 65535);

		int kcalTemp = validateAndGetInt("Header total Kcal", value, 10, 12, 0, 65535);

		int hrMoy = validateAndGetInt("Header average HR", value, 12, 12, 0, 250);
		int hrMax = validateAndGetInt("Header maximum HR", value, 13, 13, 0, 250);

		// The year is an offset from 2000 (see the Calendar call below), e.g. 24 gives 2024.
		int yearTemp = validateAndGetInt("Year", value, 14, 14, 0, 255);
		int monthTemp = validateAndGetInt("Month", value, 15, 15, 1, 12);
		int dayTemp = validateAndGetInt("Day", value, 16, 16, 1, 31);
		int hoursTemp = validateAndGetInt("Hour", value, 17, 17, 0, 23);
		int minutesTemp = validateAndGetInt("Minute", value, 18, 18, 0, 59);

		int activityId = validateAndGetInt("Header activity ID", value, 19, 19, 0, 199);

		speedTempAvg = speedTempAvg * 10;
		speedTempMax = speedTempMax * 10;

		GActivity activityTemp = null;

		// clear() zeroes seconds and milliseconds so the same header always gives the same
		// timestamp; the default time zone applies and the month is shifted to Calendar's
		// zero-based months.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2000 + yearTemp, monthTemp - 1, dayTemp, hoursTemp, minutesTemp);

		// An id already in the list is updated in place rather than duplicated.
		activityTemp = getActivityFromList(activitiesReceived, activityId);
		if (activityTemp == null) {
			activityTemp = new GActivity();
			activitiesReceived.add(activityTemp);
			activityTemp.setActivityId(activityId);
		}
		Date dateActivity = new Date(calendar.getTimeInMillis()); // Parse
		// datetime
		// header

		activityTemp.getActivityheader().setDate(dateActivity);
		if (activityTemp.getActivityheader().getDate() == null) {
			throw new ProtocoleException("Date is incorrect", value);
		} else {
			// The name is a fixed model label plus the date as dd/MM/yyyy.
			activityTemp.getActivityheader().setName(
					"ONmove 200 / 220 / 500" + " - " + TimeUtils.daySlashFullYearFormat.format(activityTemp.getActivityheader().getDate()));
		}

		activityTemp.getActivityheader().setDuration(durationTemp);
		activityTemp.getActivityheader().setDistance(distanceTemp);

		activityTemp.addDataSummary(new GValue(ProtocolUtils.DISTANCE, distanceTemp));
		activityTemp.addDataSummary(new GValue(ProtocolUtils.DURATION, durationTemp));
		activityTemp.addDataSummary(new GValue(ProtocolUtils.MAX_SPEED, speedTempMax));
		activityTemp.addDataSummary(new GValue(ProtocolUtils.AVG_SPEED, speedTempAvg));
		activityTemp.addDataSummary(new GValue(ProtocolUtils.CALORIES_BURN, kcalTemp));
		activityTemp.addDataSummary(new GValue(ProtocolUtils.MAX_HR, hrMax));
		activityTemp.addDataSummary(new GValue(ProtocolUtils.AVG_HR, hrMoy));
		// Cleared so that the training header that ends this activity can tell whether header 2
		// followed.
		mSecondFrameReceived = false;

		return activityId;
	}

	/**
	 * Parse data Header 2
	 */
	private static int parseDataHeader2(byte[] value, ArrayList<GActivity> activitiesReceived) throws ProtocoleException {
		if (value.length != 20) throw new ProtocoleException("Header size is not correct (" + Utils.byteArrayToHexString(value, true) + ")", value);

		int nbPoints = validateAndGetInt("Header total points", value, 0, 2, 0, 65535);

		// In header 2 the id sits in byte 18 because byte 19 holds the 0xFA type marker.
		int activityId = validateAndGetInt("Header activity ID", value, 18, 18, 0, 199);

		int indoorMode = validateAndGetInt("Header indoor mode", value, 2, 2, 0, 1);
		int heartRateMode = validateAndGetInt("Header HR activated", value, 3, 3, 0, 1);
		Log.d("ParserUtils", "LOG : DATAPOINT - Is hr activated : "+heartRateMode);

		int cumulPos = validateAndGetInt("Cumul+", value, 4, 6, 0, 65535);
		int cumulNeg = validateAndGetInt("Cumul-", value, 6, 8, 0, 65535);

		int sportType = validateAndGetInt("SportType", value, 8, 8, 0, 5);

		GActivity activityTemp = getActivityFromList(activitiesReceived, activityId);
		// An id not yet in the list means header 1 was missed, so the activity is flagged
		// incomplete.
		if (activityTemp == null) {
			mOneHeaderKo = true;
			activityTemp = new GActivity();
			activitiesReceived.add(activityTemp);
			activityTemp.setActivityId(activityId);
		}

		// A zero point count leaves any earlier total unchanged.
		if (nbPoints > 0) {
			activityTemp.getActivityheader().setTotalDataPoint(nbPoints);
		}
		// The range check above limits indoorMode to 0 or 1, so the mode is always set.
		if (indoorMode == 1) {
			activityTemp.getActivityheader().setMode(indoorMode);
		} else if (indoorMode == 0) {
			activityTemp.getActivityheader().setMode(indoorMode);
		}

		activityTemp.getActivityheader().setCumulMinus(cumulNeg);
		activityTemp.getActivityheader().setCumulPlus(cumulPos);
		activityTemp.getActivityheader().setSportId(sportType);

		mSecondFrameReceived = true;

		return activityId;
	}

	/**
	 * Parse data Header Training
	 */
	public static int parseDataHeaderTraining(byte[] value, ArrayList<GActivity> activitiesReceived) throws ProtocoleException {
		if (value.length != 20) throw new ProtocoleException("Header size is not correct (" + Utils.byteArrayToHexString(value, true) + ")", value);

		// Only the activity id is read from a training header.
		int activityId = validateAndGetInt("Header activity ID", value, 18, 18, 0, 199);

		GActivity activityTemp = getActivityFromList(activitiesReceived, activityId);
		if (activityTemp == null) {
			mOneHeaderKo = true;
			activityTemp = new GActivity();
			activitiesReceived.add(activityTemp);
			activityTemp.setActivityId(activityId);
		}

		return activityId;
	}

	/**
	 * Parse data Settings
	 */
	public static int parseDataSettings(byte[] value, GDeviceInfo deviceInfo, IGActivityDevice.IGetSettingsListener listener) throws ProtocoleException {
		int returnValue;
		if (isCommandFinish(value)) return 0;

		if (isDataReady(value)) {
			if (value.length != 20) {
				throw new ProtocoleException("Data length is wrong --> Header default length = 20" + ", " + "header received length = " + value.length, value);
			}
			Utils.byteArrayToHexString(value, true);
			// Model id and firmware are range-checked before the type test, so a malformed GPS or
			// point frame also throws here.
			int modelId = validateAndGetInt("Model id", value, 0, 2, 0, 65535);
			int firmware = validateAndGetInt("Version firmware", value, 2, 4, 0, 65535);
			final int type = value[19];
			// GPS and data-point frames are ignored, and 2 tells the caller to keep waiting for
			// the settings frame.
			switch (type) {
				case (byte) 0xF1:
					// GPS
					return 2;
				case (byte) 0xF2:
					// Standard data points
					return 2;
				default:
					deviceInfo.setModel("" + modelId);
					deviceInfo.setModelId(GDeviceInfo.getRealModelIdUsingModelName(modelId));
					Log.d(TAG, "LOG : parseDataSettings - setFirmwareVersion : " + firmware);
					deviceInfo.setFirmwareVersion("" + firmware);
					returnValue = 1;
					break;
			}
		} else {
			returnValue = 2;
		}
		return returnValue;
	}

	/**
	 * Callers pass end as one past the last byte, e.g. 0, 2 for a two-byte field; start == end
	 * reads the single byte at start as unsigned.
	 */
	private static int validateAndGetInt(String name, byte[] array, int start, int end, int min, int max) throws ValueException {
		int value;

		if (start == end) {
			value = Utils.UByte(array[start]);
		} else {
			value = Utils.bytesArrayToInt(array, start, end);
		}

		validateValue(name, value, min, max, array);

		return value;
	}

	/**
	 * get the value as short in the byte array.
	 *
	 * @param array the array to parse
	 * @param start the first byte used
	 * @param end the end index
	 * @return the short value
	 */
	private static short getComplement(byte array[], int start, int end){
		return Utils.bytesArrayComplementToShort(Utils.revertByteArray(array, start, end));
	}

	private static int getInt(String name, byte[] array, int start, int end) {
		int value;

		if (start == end) {
			value = Utils.UByte(array[start]);
		} else {
			value = Utils.bytesArrayToInt(array, start, end);
		}

		return value;
	}

	/**
	 * Copies end - start bytes, or the one byte at start when both are equal, following the same
	 * convention as validateAndGetInt.
	 */
	private static byte[] getBytes(byte[] array, int start, int end) {
		byte[] value;

		if (start == end) {
			value = new byte[]{array[start]};
		} else {
			int len = end - start;
			Log.e("ELEV - len - " + len);
			value = new byte[len];
			for(int i = 0; i < len; i++){
				value[i] =array[start+i];
			}
		}

		Log.d("DebugBLE:", Arrays.toString(value));
		return value;
	}

	/**
	 * Unlike validateAndGetInt there is no single-byte branch; every caller passes a four-byte
	 * span.
	 */
	private static long validateAndGetLong(String name, byte[] array, int start, int end, long min, long max) throws ValueException {
		long value = Utils.bytesArrayToLong(array, start, end);
		validateValue(name, value, min, max, array);
		return value;
	}

	/**
	 * Bounds are inclusive and failure throws instead of returning false, e.g. a month byte of 13
	 * against 1–12 raises ValueException carrying the frame.
	 */
	private static boolean validateValue(String name, long value, long min, long max, byte[] array) throws ValueException {
		if ((value <= max) && (value >= min)) {
			if (DEBUG) Log.i(TAG, "[VALUE] " + name + " = " + value + " --> OK");
			return true;
		} else {
			throw new ValueException(name, value, min, max, array);
		}
	}

	/**
	 * A 20-byte frame whose last byte is 0xFE is not parsed.
	 * 
	 * @param data
	 * @return true if the frame ends with 0xFE, false otherwise
	 */
	private static boolean isTrame0xFE(byte[] data) {
		// The condition can hold only at the last index of a 20-byte frame, so the result is true
		// exactly when the frame has 20 bytes and ends in 0xFE.
		boolean isFE = false;
		for (int i = 0; i < data.length; i++) {
			final int value = Utils.UByte(data[i]);
			if ((value != 0xFF) && (data.length == 20) && (i == data.length - 1) && (value == 0xFE)) {
				isFE = true;
				break;
			}
		}
		return isFE;
	}

	private static boolean isCommandFinish(byte[] data) {
		// Shorter or longer frames are never an end frame, even when every byte is 0xFF.
		if (data.length != 20) {
			return false;
		}

		for (int i = 0; i < data.length; i++) {
			final int value = Utils.UByte(data[i]);
			if (value != 0xFF) return false;
		}
		return true;
	}

	// TRUE if there is data. FALSE otherwise
	private static boolean isDataReady(byte[] array) {
		// Any byte other than 0xFF before the last one means data; otherwise only a 20-byte frame
		// ending in 0xEE means wait. Example: nineteen 0xFF then 0xEE gives false, while twenty
		// 0xFF gives true.
		for (int i = 0; i < array.length - 1; i++) {
			if (Utils.UByte(array[i]) != 0xFF) return true;
		}
		return (array.length != 20) || (Utils.UByte(array[19]) != 0xEE);
	}

	public static GActivity getActivityFromList(ArrayList<GActivity> activitiesReceived, int id) {
		// Linear search returning the first match, or null; the parsers add a new activity on
		// null, so ids stay unique in the lists they fill.
		for (GActivity activity : activitiesReceived) {
			if (activity.getActivityId() == id) return activity;
		}
		return null;
	}
}
