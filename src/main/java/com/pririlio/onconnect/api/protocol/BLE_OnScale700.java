/*
 * Drives a scale over BLE by sending hex command strings through IConnectivity. Only the write
 * commands are implemented; the activity, header, settings, delete and fast-fix operations return
 * false without touching the connection. Each implemented command first checks that the connection
 * is up and that cancelOperation has not been called. It then builds a BLE_Const prefix plus a hex
 * payload, sends it with sendDataOnMove, pauses 200 ms (except in unbindUser), and returns true;
 * otherwise it returns false. Calls block the caller, and no order between them is enforced here.
 */
package com.pririlio.onconnect.api.protocol;

import android.os.SystemClock;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.Utils;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BLE_OnScale700 implements IProtocol{

	public static final String NAME = "BLE_OnScale700";
	private static final String TAG = NAME;
	private static final long serialVersionUID = 7567374855601542263L;
	private static final boolean DEBUG = BLE_Const.DEBUG;
	private static final int TYPE = 11;

	private boolean cancelOperation = false;
	private boolean mCancelCurrentOperation = false;
	private final boolean mWaitingOperation = false;
	private final boolean mCancelledOperation = false;
	private final boolean isDisconnecting = true;

	private final byte[] mLastFrame = null;

	private static final String FLAG_SEX = "0";
	private static final String FLAG_AGE = "1";
	private static final String FLAG_HEIGHT = "2";
	private static final String FLAG_WEIGHT = "3";
	private static final String FLAG_ATHLETE = "4";
	private static final String FLAG_UNIT = "5";
	private static final String FLAG_DELETE_MEASUREMENT  = "6";
	private static final String FLAG_GOAL_WEIGHT  = "7";
	/**
	 * This is in milliseconds for SystemClock.sleep, which blocks the calling thread, so each
	 * command sent from the main thread stalls it for 200 ms.
	 */
	private static final int TIME_SLEEP = 200;


	public BLE_OnScale700(){
		super();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean getSettings(IConnectivity connection, GDeviceInfo deviceInfo, IGActivityDevice.IGetSettingsListener listener) {
		return false;
	}

	@Override
	public boolean delete(IConnectivity connection, GActivity activity, IGActivityDevice.IDeleteActivityListener listener) {
		return false;
	}

	@Override
	public boolean getHeaderList(IConnectivity connection, IGActivityDevice.IGetHeaderListener listener) {
		return false;
	}

	@Override
	public boolean getActivity(IConnectivity connection, GActivity activity, IGActivityDevice.IGetActivityListener listener) {
		return false;
	}

	@Override
	public void cancelOperation() {
		// Nothing here clears this flag, so once it is set, every put and unbind call on this
		// instance returns false without sending.
		cancelOperation = true;

	}

	@Override
	public boolean isDisconnectingDevice() {
		return false;
	}

	@Override
	public boolean updateFastFix(IConnectivity connection, byte[] fastfixPacket, final IGActivityDevice.IUpdateFastFixListener listener) {
		return false;
	}

	@Override
	public boolean putDisconnect(IConnectivity connection) {
		Log.d(TAG, "Disconnecting device onScale");
		mCancelCurrentOperation = false;
		if(connection.isConnected() && !cancelOperation){
			connection.sendDataOnMove(BLE_Const.COMMAND_DISCONNECT);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+BLE_Const.COMMAND_DISCONNECT);
				Log.d(TAG, "End Disconnecting device onScale");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean putBroadcastIdAccount(IConnectivity connection, GDeviceInfo deviceInfo, GUser user) {
		Log.d(TAG, "Put broadcast id account");
		mCancelCurrentOperation = false;

		if(connection.isConnected() && !cancelOperation){
			// last 8 characters of the ldid
			String accountIdDevice = user.getLdid().substring(user.getLdid().length()-8 , user.getLdid().length());
			// The ldid suffix is converted with getBytes (platform default charset) and then
			// hex-encoded after "21". An ldid shorter than 8 characters makes substring throw
			// StringIndexOutOfBoundsException.
			String cmd = BLE_Const.COMMAND_BROADCAST_ID + Utils.byteArrayToHexString(accountIdDevice.getBytes(), false);
			connection.sendDataOnMove(cmd);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End Put broadcast id account");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean putXorResult(IConnectivity connection, String result) {
		Log.d(TAG, "Put xor result");
		mCancelCurrentOperation = false;

		if(connection.isConnected() && !cancelOperation){
			// result is appended unchanged, so the caller must pass it already hex-encoded.
			String cmd = BLE_Const.COMMAND_XOR_RESULT + result;
			connection.sendDataOnMove(cmd);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End Put xor result");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean putTime(IConnectivity connection)  {
		Log.d(TAG, "Put time");
		mCancelCurrentOperation = false;

		if(connection.isConnected() && !cancelOperation){
			long nowSeconds = System.currentTimeMillis()/1000;
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The epoch literal is parsed in the Europe/Paris zone, so the count is measured from
			// Paris midnight rather than UTC midnight. The literal matches the pattern, so epoch
			// is not left null.
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
			Date epoch = null;
			try {
				epoch = sdf.parse("2010-01-01 00:00:00");
			} catch (ParseException e) {
			}
			// seconds elapsed since 2010-01-01, sent little-endian
			long time = (nowSeconds - epoch.getTime()/1000);
			// The seconds count is truncated to a 32-bit int before being encoded after "02".
			String hex = Utils.byteArrayToHexString(Utils.revertByteArray(ByteBuffer.allocate(4).putInt((int) time).array()), false);
			String cmd = BLE_Const.COMMAND_INPUT_TIME + hex;
			connection.sendDataOnMove(cmd);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End Put time");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean putUserName(IConnectivity connection, String profil, String firstName)  {
		Log.d(TAG, "Put user name");
		mCancelCurrentOperation = false;


		if(connection.isConnected() && !cancelOperation){
			// profil is appended raw. Example: "03" plus a one-character profil plus a name that
			// encodes to four hex characters makes 7 characters, so the loop appends 13 '0's to
			// reach 20; a command already longer than 20 is neither padded nor truncated.
			String cmd = BLE_Const.COMMAND_SELECTED_USER + profil+ Utils.byteArrayToHexString(firstName.getBytes(), false);
			for (int i = cmd.length() ; i < 20 ; i++)
				cmd+= "0";
			connection.sendDataOnMove(cmd);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End Put user name");
			}
			return true;
		}
		return false;
	}

	/**
	 * The value is scaled by ten and truncated toward zero. The result is the low byte's hex, a
	 * literal 'd', then the high byte's hex without its first character. Example: 72.5 gives 725 =
	 * 0x2D5, so the low byte is 0xD5 and the high byte is 0x02. Bits above 16 are dropped by the
	 * masks.
	 */
	public String fromSFloat(float fl) {
		int scaled = (int) (fl * 10);

		int high = scaled >> 8;
		String hex = Utils.intToHex(high &  0x00ff);

		return Utils.intToHex(scaled &  0x00ff)+ "d" + hex.substring(1);
	}

	@Override
	public boolean putUserInformation(IConnectivity connection, String flagMesFreq, int age, int height, int gender) {
		Log.d(TAG, "Put user information");
		mCancelCurrentOperation = false;

		if(connection.isConnected() && !cancelOperation){
			byte[] ageByte = Utils.intToBytes(age);
			byte[] heightByte = Utils.intToBytes(height);
			
			// gender is widened to float for fromSFloat, so gender 1 scales to 10: low byte 0x0A,
			// high byte 0.
			String cmd = BLE_Const.COMMAND_USER_INFORMATION+ "07"+
					flagMesFreq 						 // Measurement frequency
					+ Utils.byteArrayToHexString(ageByte, false)			// Age
					+ Utils.byteArrayToHexString(heightByte, false) // Height
					+ fromSFloat(gender) 				// gender & Athlete
					+ "0000000000";  					// goal_1 & goal_2 & goal_3					
			
			connection.sendDataOnMove(cmd);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End put user information");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean unBindUser(IConnectivity connection, String userName ) {
		Log.d(TAG, "Put user information");
		mCancelCurrentOperation = false;

		if(connection.isConnected() && !cancelOperation){

			// userName is appended raw after "53", so it must already be hex-encoded.
			String cmd = BLE_Const.COMMAND_USER_UNBIND + userName;
			connection.sendDataOnMove(cmd);
			SystemClock.sleep(TIME_SLEEP);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End put user information");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean unbindUser(IConnectivity connection, String userName) {
		mCancelCurrentOperation = false;

		if(connection.isConnected() && !cancelOperation){
			String cmd = BLE_Const.COMMAND_USER_UNBIND + userName;
			connection.sendDataOnMove(cmd);

			if (DEBUG){
				Log.d(TAG, "Cmd sent : "+cmd);
				Log.d(TAG, "End put user information");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean deleteAllActivity(IConnectivity connection, IGActivityDevice.IDeleteActivityListener listener) {
		return false;
	}

	/**
	 * This returns at once; the only waiting this class does is the fixed sleep after each send.
	 */
	@Override
	public void waitOperation() {
	}
}
