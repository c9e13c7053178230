/*
 * Runs request and reply exchanges with a connected device over IConnectivity: reading the
 * activity headers, downloading one activity, uploading a file in 16-byte packets, reading
 * settings, and deleting one or all activities. Each operation returns false when not connected;
 * otherwise it clears the cancel flag, installs its own IDataTransfert listener and sends its
 * first command, and that listener drives the rest from onSendingData and onReceiveData, with
 * timers that resend or give up when the device goes quiet. The single instance from getInstance
 * holds state that these listeners share: mLastFrame for spotting repeated frames, the upload's
 * packet buffer, and the cancel, wait and disconnecting flags that callers set or read through
 * cancelOperation, waitOperation and isDisconnectingDevice. Results reach the caller only through
 * listener callbacks, some of them from a timer thread.
 */
package com.pririlio.onconnect.api.protocol;

import android.os.Handler;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.DebugBLE;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.ParserUtils;
import com.pririlio.onconnect.api.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BLE_V3 implements IProtocol {

    /**
     * Created lazily by getInstance; because the one instance is shared, the flags and buffers
     * below carry over from one operation to the next unless an operation resets them.
     */
    private static BLE_V3 mInstance = null;
    private static final int TYPE = 11;
    public static final String NAME = "BLE_V3";
    /**
     * Read by isDisconnectingDevice. Starts true, is cleared when getActivity starts or an upload
     * frame is written, and is set again when a transfer ends, is cancelled, or the getActivity
     * idle timer fires.
     */
    private boolean isDisconnecting = true;
    private static final long serialVersionUID = 7567374855601542263L;
    private static final String TAG = "BLE_V3";
    private static final boolean DEBUG = BLE_Const.DEBUG;
    /**
     * Set by cancelOperation and cleared at the start of every operation. Listeners read it only
     * when a frame arrives or a packet is about to go out, so a cancel takes effect at the next
     * such event.
     */
    private boolean mCancelCurrentOperation = false;
    /**
     * Lets getActivity report its cancel only once; cleared at the start of getActivity.
     */
    private boolean mCancelledOperation = false;
    /**
     * Set by waitOperation, read only by getActivity, and cleared only at the start of
     * getActivity.
     */
    private boolean mWaitingOperation = false;
    /**
     * Shared across operations: the firmware upload and activity download store the frame here,
     * and every listener compares incoming frames against it. The header list and each activity
     * request start with none, so a frame an earlier exchange ended with is not taken for a
     * repeat.
     */
    private byte[] mLastFrame = null;
    /**
     * Upload packet now being sent, and packetLength is its count of real bytes before padding;
     * findNextPacket rewrites both on each call.
     */
    private byte[] currentPacket;
    private int packetLength = 0;

    private BLE_V3() {

    }

    /**
     * Return the instance.
     *
     * @return the instance.
     */
    public synchronized static BLE_V3 getInstance() {
        // getInstance is synchronized, so two first calls can't each create an instance.
        if (mInstance == null) {
            mInstance = new BLE_V3();
        }
        return mInstance;
    }

    /**
     * Reads the header list. The listener parses each new frame into headers and calls
     * onFinishGetHeader(true) once the parser returns ALL_DATA_RECEIVED, or
     * onFinishGetHeader(false) when no new frame comes within TIMEOUT_RESPONSE_DEVICE_GETHEADERS
     * seconds of the last send or new frame.
     */
    @Override
    public boolean getHeaderList(final IConnectivity aConnectivity, final IGActivityDevice.IGetHeaderListener aListener) {
        // Clears a cancel left by an earlier operation, which would otherwise end this request at
        // its first frame.
        mCancelCurrentOperation = false;
        mLastFrame = null;

        if (aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {
                // Headers built by the parser. Headers flagged as corrupted are collected apart
                // and removed only once the whole list is in.
                private final ArrayList<GActivity> mListActivity = new ArrayList<>();
                private final ArrayList<GActivity> mListActivityToDelete = new ArrayList<>();
                private ScheduledFuture<?> mScheduledTimeOutTask;
                // Each request gets its own one-thread executor for the timeout; it is shut down
                // when the request finishes or is cancelled.
                private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                private int nbTrameTotal = 0;
                // Runs on the executor's thread, so a timeout calls onFinishGetHeader(false) from
                // that thread, not from the one delivering frames.
                private final Runnable mRunnableTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (BLE_Const.DEBUG) {
                            DebugBLE.logMessage("[GetHeaders] Timeout -> No response");
                            Log.i(TAG, "[GetHeaders - Error] Timeout");
                        }
                        onFinishReceivingData(false);
                    }
                };

                @Override
                public void onSendingData(byte[] data) {
                    if (BLE_Const.DEBUG) {
                        Log.i(TAG, "[GetHeaders - DATA WRITE] " + Utils.byteArrayToHexString(data, true));
                        DebugBLE.logMessage("\n[GetHeaders] DATA SENT : " + Utils.byteArrayToHexString(data, true));
                    }

                    // Each write restarts the reply window.
                    initTimeoutResponse();
                }

                @Override
                public void onReceiveData(byte[] data) {
                    // Counts every frame, repeats and corrupt ones included; the count is only
                    // logged.
                    nbTrameTotal++;
                    if (BLE_Const.DEBUG) {
                        Log.i(TAG, "[GetHeaders - DATA READ] " + Utils.byteArrayToHexString(data, true));
                        DebugBLE.logMessage("[GetHeaders] DATA RECEIVED : " + Utils.byteArrayToHexString(data, true));
                    }
                    // A cancel is reported and ends the request: the frame is not parsed.
                    if (mCancelCurrentOperation) {
                        stopTimeoutResponse();
                        scheduler.shutdown();
                        aListener.onOperationCancel();
                        return;
                    }
                    try {
                        // A frame the helper reports as equal to mLastFrame is logged and skipped,
                        // and the timer is not restarted for it.
                        if (!Utils.newFrameEgalToLast(mLastFrame, data)) {
                            // Restarting on each new frame makes the timeout measure silence
                            // between frames, not the length of the whole transfer.
                            initTimeoutResponse();
                            if (ParserUtils.parseHeaderActivity(data, mListActivity, mListActivityToDelete, aListener,
                                    ParserUtils.mOneHeaderKo) == BLE_Const.ALL_DATA_RECEIVED) {
                                if (BLE_Const.DEBUG) {
                                    DebugBLE.logMessage("[GetHeaders]  ALL DATA RECEIVED All data for get header received ! NbTrameTotal => " + nbTrameTotal);
                                    Log.i(TAG, "[GetHeaders - ALL DATA RECEIVED] All data for get header received ! NbTrameTotal => " + nbTrameTotal);
                                }
                                // Until this point a corrupted header stays in mListActivity,
                                // where the exception handler can still find it by id; remove
                                // drops one matching entry, so an activity queued twice is removed
                                // once and the second call does nothing.
                                if (mListActivityToDelete.size() > 0) {
                                    for (GActivity activity : mListActivityToDelete) {
                                        mListActivity.remove(activity);
                                    }
                                }
                                onFinishReceivingData(true);
                            }
                        } else {
                            if (BLE_Const.DEBUG) {
                                DebugBLE.logMessage("[GetHeaders]  Last frame received is egal to previous one, should not happened");
                                Log.i(TAG, "[GetHeaders - Error] Last frame received is egal");
                            }
                        }
                    } catch (ProtocoleException e) {
                        if (BLE_Const.DEBUG) {
                            DebugBLE.logMessage("[GetHeaders]  Error data from device  " + Utils.byteArrayToHexString(data, true));
                            Log.i(TAG, "[GetHeaders - Error]  data from device  " + Utils.byteArrayToHexString(data, true));
                        }
                        //This header is corrupted, we remove it
                        ParserUtils.mOneHeaderKo = true;
                        // A negative id names no header, so only the flag is set;
                        // ParserUtils.mOneHeaderKo is passed to every later parse of this request.
                        if (e.getActivityId() >= 0) {
                            GActivity activity = ParserUtils.getActivityFromList(mListActivity, e.getActivityId());
                            // Activity may not be in the list
                            if (activity != null) {
                                mListActivityToDelete.add(activity);
                            }
                        }
                    }
                }

                private void initTimeoutResponse() {
                    // Cancelling first keeps at most one timeout pending per request.
                    stopTimeoutResponse();
                    mScheduledTimeOutTask = scheduler.schedule(mRunnableTimeout, BLE_Const.TIMEOUT_RESPONSE_DEVICE_GETHEADERS, TimeUnit.SECONDS);
                }

                private void stopTimeoutResponse() {
                    if (mScheduledTimeOutTask != null) {
                        mScheduledTimeOutTask.cancel(true);
                        // Clearing the field lets the finish and cancel paths both call this
                        // without effect the second time.
                        mScheduledTimeOutTask = null;
                    }
                }

                // Clears the data listener last, so frames arriving after completion reach no
                // parser. The request's executor ends with it.
                private void onFinishReceivingData(boolean success) {
                    stopTimeoutResponse();
                    scheduler.shutdown();
                    aListener.onFinishGetHeader(success);
                    aConnectivity.setDataListener(null);
                }
            });
            // The command goes out after the listener is installed, so onSendingData and the first
            // reply find it in place.
            aConnectivity.sendData(BLE_Const.COMMAND_GET_HEADER);
            return true;
        }
        return false;
    }

    /**
     * Uploads fileData in 16-byte packets, one at a time. A reply that matches the frame just
     * written acknowledges it, and the next packet goes out 500 ms later; a differing reply, or no
     * reply before the timer, resends the same packet. When no bytes are left, onFinishUpdate is
     * called and the end command is sent.
     */
    @Override
    public boolean updateFastFix(final IConnectivity aConnectivity, final byte[] fileData,
                                 final IGActivityDevice.IUpdateFastFixListener aListener) {
        mCancelCurrentOperation = false;
        if (aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {
                private Handler handler;
                private boolean firstPacket = true;
                // Packet count from Utils.nbPacket; compared with progress to tell a differing
                // reply at the end of the file from one in the middle.
                private final int nbPacket = Utils.nbPacket(fileData.length);
                private boolean lastPacket = false;
                // Attempt number of the current packet: 1 on its first send, raised after each
                // resend, and set back to 1 when a packet is acknowledged.
                private int nbRetrySendPacket = 1;
                // Count of first sends only. After the first send of packet n it equals n + 1, so
                // findNextPacket(progress) gives the packet after the one just acknowledged.
                private int progress = 0;
                private int nbTrameInError = 0;
                private int nbTrameInRetry = 0;
                // Start time, printed with the counters by printLog.
                private final long dateBegin = System.currentTimeMillis();

                // Sends index progress, which matches the packet findNextPacket has just stored in
                // currentPacket.
                private final Runnable waitSendCurrentPacket = new Runnable() {

                    @Override
                    public void run() {
                        sendCurrentPacket(progress);
                    }
                };

                // Fires when no reply comes within the delay that initTimeoutUpdateFastFix sets.
                private final Runnable waitRetrySendPacket = new Runnable() {

                    @Override
                    public void run() {
                        retrySendpacket();
                    }
                };

                @Override
                public void onSendingData(byte[] data) {
                    if (DEBUG) {
                        Log.d(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(data, true));
                    }
                    // Resends leave progress alone, so it counts distinct packets.
                    if (nbRetrySendPacket == 1) {
                        progress++;
                    }
                    // Kept so that the device's reply can be compared with the frame it answers.
                    mLastFrame = data;
                    initTimeoutUpdateFastFix();
                    isDisconnecting = false;
                }

                @Override
                public void onReceiveData(byte[] data) {
                    if (DEBUG) {
                        Log.d(TAG, "[DATA READ] " + Utils.byteArrayToHexString(data, true));
                    }
                    if (mCancelCurrentOperation) {
                        printLog();
                        isDisconnecting = true;
                    } else {

                        // Any reply ends the wait for this send; handler is the one created at the
                        // last write.
                        handler.removeCallbacks(waitRetrySendPacket);

                        // A reply the helper does not report as equal to the written frame is not
                        // an acknowledgement.
                        if (!Utils.newFrameEgalToLast(mLastFrame, data)) {
                            if (DEBUG) {
                                Log.i("Last frame received  isn't equal !");
                            }
                            // Once progress reaches nbPacket every packet has had its first send,
                            // so a differing reply here ends the transfer instead of causing a
                            // retry. For example, with nbPacket 4 and progress 4, 4 - 4 = 0;
                            // lastPacket then blocks any resend.
                            if ((nbPacket - progress) <= 0) {
                                if (DEBUG) {
                                    Log.i("End of the file transfer FastFix !");
                                }
                                lastPacket = true;
                                isDisconnecting = true;
                            } else {
                                nbTrameInError++;
                                retrySendpacket();
                            }
                        } else {
                            if (DEBUG) {
                                Log.i("Last frame received  is equal !");
                            }
                            // A matching reply acknowledges the packet: progress is reported, then
                            // the packet at index progress is fetched.
                            aListener.onUpdateProgress(progress);
                            currentPacket = findNextPacket(progress, fileData);
                            if (currentPacket.length > 0) {

                                firstPacket = false;
                                nbRetrySendPacket = 1;
                                // The pause comes before the next send, which then runs from
                                // waitSendCurrentPacket on the handler's thread.
                                handler.postDelayed(waitSendCurrentPacket, 500);

                            } else {
                                // An empty packet means the whole file has been acknowledged.
                                printLog();
                                aListener.onFinishUpdate();
                                aConnectivity.sendData(BLE_Const.COMMAND_END_UPDATE_FASTFIX);
                            }
                        }
                    }
                }

                // Handler() with no arguments binds to the calling thread's Looper. The delay is
                // 1000 ms for attempts 1 and 2 and for any value above 3, and 5000 ms for attempt
                // 3; for example, nbRetrySendPacket 3 waits 5 s before retrySendpacket runs.
                private void initTimeoutUpdateFastFix() {
                    handler = new Handler();
                    int delay = 1000;
                    if (nbRetrySendPacket == 2) {
                        // just wait 1 second
                    } else if (nbRetrySendPacket == 3) {
                        delay = 5000;
                    }
                    handler.postDelayed(waitRetrySendPacket, delay);
                }

                // The frame joins, as a string, the command prefix, the index from
                // Utils.intToByteArray, the real byte count from Utils.intToHex(packetLength) and
                // the 16 padded bytes as hex. The payload is always currentPacket, whatever index
                // is passed, so the index must match the packet stored there. When cancelled it
                // only marks the link as disconnecting.
                private void sendCurrentPacket(int index) {
                    if (!mCancelCurrentOperation) {
                        if (DEBUG) {
                            Log.d(TAG, "[PACKET SEND] Packet " + index + "/" + nbPacket);
                        }
                        aConnectivity.sendData(BLE_Const.COMMAND_UPDATE_FASTFIX
                                + Utils.intToByteArray(index) + Utils.intToHex(packetLength)
                                + Utils.byteArrayToHexString(currentPacket, false));
                    } else {
                        printLog();
                        isDisconnecting = true;
                    }
                }


                // A packet is resent while nbRetrySendPacket is at most DEFAULT_NB_RETRY, and each
                // resend raises the count, so it gets DEFAULT_NB_RETRY resends after its first
                // send. The next failure sets the cancel flag and calls onOperationCancel.
                // nbTrameInRetry counts packets that needed at least one resend, not the resends.
                private void retrySendpacket() {
                    if (mCancelCurrentOperation) {
                        printLog();
                        isDisconnecting = true;
                    } else {
                        if (nbRetrySendPacket <= BLE_Const.DEFAULT_NB_RETRY) {
                            // After the end of the file no resend is made and the count is left as
                            // it is.
                            if (!lastPacket) {
                                if (nbRetrySendPacket == 1) {
                                    nbTrameInRetry++;
                                }
                                Log.e("Retry send packet " + progress + "/" + nbPacket + " -- " + nbRetrySendPacket + "/3");
                                // progress is already past the packet sent first
                                sendCurrentPacket(progress - 1);
                                nbRetrySendPacket++;
                            }
                        } else {
                            // Setting the shared flag also stops any later send or reply of this
                            // listener.
                            mCancelCurrentOperation = true;
                            isDisconnecting = true;
                            printLog();
                            aListener.onOperationCancel();
                        }
                    }
                }

                // Debug-only summary of the upload counters.
                private void printLog() {
                    if (BLE_Const.DEBUG) {
                        Log.d(TAG, "Date d\u00ef\u00bf\u00bdbut : " + Utils.printDate(dateBegin));
                        Log.d(TAG, "Date fin : " + Utils.printDate(0));
                        Log.d(TAG, "Nombre trame(s) totale(s) : " + nbPacket);
                        Log.d(TAG, "Nombre trame(s) envoy\u00ef\u00bf\u00bde(s) : " + progress);
                        Log.d(TAG, "Nombre trame(s) r\u00ef\u00bf\u00bdenvoy\u00ef\u00bf\u00bde(s) : " + nbTrameInRetry);
                        Log.d(TAG, "Nombre trame(s) en \u00ef\u00bf\u00bdchec(s) : " + nbTrameInError);
                    }
                }

            });
            if (DEBUG) {
                Log.i("Beginning of the file transfer FastFix ! Nb packet to send = " + Utils.nbPacket(fileData.length));
            }
            // The first packet is sent here with index 0; its onSendingData then raises progress
            // to 1 and starts the reply timer.
            currentPacket = findNextPacket(0, fileData);
            // For an empty fileData, findNextPacket returns an empty packet, so nothing is sent
            // and the method still returns true.
            if (currentPacket.length > 0) {
                aConnectivity.sendData(BLE_Const.COMMAND_UPDATE_FASTFIX + Utils.intToByteArray(0)
                        + Utils.intToHex(packetLength) + Utils.byteArrayToHexString(currentPacket, false));
            }
            return true;
        }
        return false;
    }

    /**
     * Find the packet at index packetIndex in the file.
     *
     * @param packetIndex the index packet to find.
     * @param data        file to send at the device.
     * @return a byte array containing the packet at index packetIndex.
     */
    private byte[] findNextPacket(int packetIndex, byte[] data) {
        // Packet n covers bytes n*16 up to 16 bytes on. For example, with a 40-byte file, index 2
        // starts at byte 32, copies bytes 32 to 39 and sets packetLength to 8; index 3 starts at
        // 48, which is at least 40, so an empty array is returned and packetLength stays 0.
        int index = packetIndex * 16;
        packetLength = 0;
        if (index >= data.length) {
            return new byte[0];
        } else {
            byte[] packet = new byte[16];
            for (int i = 0; i < 16; i++) {
                if ((index + i) < data.length) {
                    packet[i] = data[index + i];
                    packetLength++;
                }
            }
            // The unused tail is filled with the character '0' (value 48), not with zero bytes;
            // packetLength tells the device how many bytes are real.
            for (int i = packetLength; i < 16; i++) {
                packet[i] = '0';
            }
            return packet;
        }
    }


    /**
     * Deletes one activity: the command, the activity id from Utils.intToHex, then
     * COMMAND_PAYLOAD_16. Any reply the helper does not report as equal to mLastFrame is reported
     * as onFinishDeleteActivity(true). This operation neither resets nor sets mLastFrame, so it
     * compares against whatever the previous operation left there. No timer is armed.
     */
    @Override
    public boolean delete(final IConnectivity connectivity, GActivity activity, final IGActivityDevice.IDeleteActivityListener aListener) {
        mCancelCurrentOperation = false;
        if (connectivity.isConnected()) {
            connectivity.setDataListener(new IConnectivity.IDataTransfert() {
                @Override
                public void onSendingData(byte[] data) {
                    if (DEBUG) {
                        Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(data, true));
                    }
                }

                @Override
                public void onReceiveData(byte[] data) {
                    if (DEBUG) {
                        Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(data, true));
                    }
                    if (!Utils.newFrameEgalToLast(mLastFrame, data)) {
                        aListener.onFinishDeleteActivity(true);
                    } else {
                        Log.e("Last frame received  is egal !");
                    }
                }
            });
            connectivity.sendData(BLE_Const.COMMAND_DELETE_ACTIVITY + Utils.intToHex(activity.getActivityId()) + BLE_Const.COMMAND_PAYLOAD_16);
            return true;
        }
        return false;
    }

    /**
     * Downloads one activity into aActivity through ParserUtils.parseActivity, reporting progress
     * for each parsed frame. It ends on ALL_DATA_RECEIVED or after TIMEOUT_RESPONSE_DEVICE seconds
     * with no new frame, and either way onFinishReceivingData checks the frame count against the
     * header and then delivers the activity, retries, or delivers null.
     */
    @Override
    public boolean getActivity(final IConnectivity aConnectivity, final GActivity aActivity,
                               final IGActivityDevice.IGetActivityListener aListener) {
        // Every shared flag and the last frame are reset, so a cancel, wait or frame from an
        // earlier operation does not carry over; isDisconnecting false marks the link as busy.
        mCancelCurrentOperation = false;
        mCancelledOperation = false;
        mWaitingOperation = false;
        mLastFrame = null;
        isDisconnecting = false;
        if (aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {
                private int nbTrameTotal = 0;
                // Attempt number, starting at 1 and raised by each retry.
                private int nbRetry = 1;
                private ScheduledFuture<?> mScheduledTimeOutTask;
                // Separate idle timer: after TIMEOUT_DISCONNECTING_DEVICE seconds with no frame it
                // sets isDisconnecting, so isDisconnectingDevice turns true once the device goes
                // quiet.
                private ScheduledFuture<?> mScheduledTimeOutDisconnecting;
                private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

                private final Runnable mRunnableTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (BLE_Const.DEBUG) {
                            DebugBLE.logMessage("[GetActivity] TIMEOUT NO DATA RECEIVED");
                            Log.e(TAG, "[GetActivity] -- TIMEOUT");
                        }
                        onFinishReceivingData();
                    }
                };

                private final Runnable mRunnableTimeoutDisconnecting = new Runnable() {
                    @Override
                    public void run() {
                        isDisconnecting = true;
                    }
                };

                @Override
                public void onSendingData(byte[] data) {
                    if (BLE_Const.DEBUG) {
                        DebugBLE.logMessage("\n[GetActivity] DATA SENT: " + Utils.byteArrayToHexString(data, true));
                        Log.i(TAG, "[GetActivity DATA WRITE] " + Utils.byteArrayToHexString(data, true));
                    }
                    initTimeoutResponse();
                }

                @Override
                public void onReceiveData(byte[] data) {
                    if (BLE_Const.DEBUG) {
                        DebugBLE.logMessage("[GetActivity] DATA RECEIVED " + Utils.byteArrayToHexString(data, true));
                        Log.i(TAG, "[GetActivity DATA READ] " + Utils.byteArrayToHexString(data, true));
                    }
                    // Every frame, even one dropped below, counts as activity on the link and
                    // restarts the idle timer.
                    isDisconnecting = false;
                    initDisconnecting();

                    // While waiting, frames are dropped and the reply timeout is stopped, so the
                    // download neither parses nor times out until the next getActivity clears the
                    // flag.
                    if (mWaitingOperation) {
                        if (BLE_Const.DEBUG) {
                            Log.i(TAG, "[GetActivity OPERATION_WAITING] ");
                            DebugBLE.logMessage("[GetActivity] OPERATION_WAITING");
                        }
                        stopTimeoutResponse();
                        return;
                    } else if (mCancelCurrentOperation) {
                        if (BLE_Const.DEBUG) {
                            Log.i(TAG, "[GetActivity OPERATION_CANCEL] ");
                            DebugBLE.logMessage("[GetActivity] OPERATION_CANCEL");
                        }
                        // Reports the cancel only once, with the end frame of the cancelled
                        // activity: the watch goes on sending it, and a request sent before its
                        // end would get its remaining frames.
                        if (!mCancelledOperation && "ffffffffffffffffffffffffffffffffffffffff".equals(Utils.byteArrayToHexString(data, false))) {
                            mCancelledOperation = true;
                            stopTimeoutResponse();
                            scheduler.shutdown();
                            aListener.onOperationCancel();
                        }
                        // During a cancel every frame, the end frame included, returns here
                        // unparsed.
                        return;
                    }
                    try {
                        if (!Utils.newFrameEgalToLast(mLastFrame, data)) {
                            initTimeoutResponse();
                            // mLastFrame changes only on new frames, so a repeat is compared with
                            // the last distinct frame.
                            mLastFrame = data;
                            int status = ParserUtils.parseActivity(data, aActivity);
                            // Only DATA_PARSED frames count toward nbTrameTotal, which
                            // onFinishReceivingData checks; any other status only gets the timer
                            // restart above.
                            if (status == BLE_Const.DATA_PARSED) {
                                nbTrameTotal++;
                                aListener.onGetActivityProgress(nbTrameTotal);
                            } else if (status == BLE_Const.ALL_DATA_RECEIVED) {
                                stopTimeoutResponse();
                                // The link is marked free at once, without waiting for the idle
                                // timer.
                                isDisconnecting = true;
                                if (BLE_Const.DEBUG) {
                                    Log.i(TAG, "[GetActivity ALL_DATA_RECEIVED received]");
                                    DebugBLE.logMessage("[GetActivity] Perfect, ALL_DATA_RECEIVED received");
                                }
                                onFinishReceivingData();
                            }
                        } else {
                            if (BLE_Const.DEBUG) {
                                DebugBLE.logMessage("[GetActivity] Error Last frame received is egal to the previous one, should not happend !");
                                Log.i(TAG, "[GetActivity Error Last frame received is egal to the previous one, should not happend !]");
                            }
                        }
                    } catch (ProtocoleException e) {
                        // A corrupt frame is logged and skipped. mLastFrame was already set to it,
                        // so an identical resend would be taken for a repeat; the timer restart
                        // still holds.
                        Log.e(TAG, "[GetActivity] ######## Error data from device : " + Utils.byteArrayToHexString(data, true));
                        Log.e(TAG, "[GetActivity] ######## Error ValueException : " + e.getMessage());
                        if (BLE_Const.DEBUG) {
                            DebugBLE.logMessage("[GetActivity] ######## Error ValueException : " + e.getMessage());
                        }
                    }
                }

                private void initTimeoutResponse() {
                    stopTimeoutResponse();
                    // Download timeout is 5 seconds after the last send or new frame, while the
                    // download is not over.
                    if (!scheduler.isShutdown()) {
                        mScheduledTimeOutTask = scheduler.schedule(mRunnableTimeout, BLE_Const.TIMEOUT_RESPONSE_DEVICE, TimeUnit.SECONDS);
                    }
                }

                private void stopTimeoutResponse() {
                    if (mScheduledTimeOutTask != null) {
                        mScheduledTimeOutTask.cancel(true);
                        mScheduledTimeOutTask = null;
                    }
                }

                // Reached from the timeout and from ALL_DATA_RECEIVED alike. The expected frame
                // count is 1.5 times the header's data points, truncated: 100 points give 150, and
                // 120 parsed frames give 120 * 100 / 150 = 80 percent by integer division. At or
                // above DEFAULT_MIN_PERCENT_TRANSFERT the activity is delivered.
                private void onFinishReceivingData() {
                    stopTimeoutResponse();
                    double tempTotalDataPoint = aActivity.getActivityheader().getTotalDataPoint();
                    // The cast truncates: 7 points give 10.5, so 10 frames are expected.
                    int totalTheoricPt = (int) (tempTotalDataPoint + (0.5 * tempTotalDataPoint));
                    // A header of no points expects no frame: nothing is missing.
                    int percentTransfert = totalTheoricPt > 0 ? (nbTrameTotal * 100) / (totalTheoricPt) : 100;
                    if (BLE_Const.DEBUG) {
                        Log.i(TAG, "[GetActivity] All data for one activity received ! totalTheoricPt =>" + totalTheoricPt);
                        Log.i(TAG, "[GetActivity] All data for one activity received ! NbTrameTotal =>" + nbTrameTotal);
                        Log.i(TAG, "[GetActivity] All data for one activity received ! percentTransfert =>" + percentTransfert);
                        Log.i(TAG, "[GetActivity] All data for one activity received ! Last Frame =>" + Utils.byteArrayToHexString(mLastFrame, true));
                        DebugBLE.logMessage("[GetActivity] All data for one activity received ! totalTheoricPt =>" + totalTheoricPt);
                        DebugBLE.logMessage("[GetActivity] All data for one activity received ! NbTrameTotal =>" + nbTrameTotal);
                        DebugBLE.logMessage("[GetActivity] All data for one activity received ! percentTransfert =>" + percentTransfert);
                        DebugBLE.logMessage("[GetActivity] All data for one activity received ! Last Frame =>" + Utils.byteArrayToHexString(mLastFrame, true));
                    }

                    if (percentTransfert < BLE_Const.DEFAULT_MIN_PERCENT_TRANSFERT) {

                        if (DEBUG) {
                            Log.i(TAG, "[GetActivity] Status: NbRetry:" + nbRetry +
                                    ", CancelCurrentOp: " + false +
                                    ", WaitingOp: " + mWaitingOperation);
                            DebugBLE.logMessage("[GetActivity] Status: NbRetry:" + nbRetry +
                                    ", CancelCurrentOp: " + false +
                                    ", WaitingOp: " + mWaitingOperation);
                        }

                        // A cancel or wait shuts the executor down without calling the listener;
                        // any cancel report comes from onReceiveData.
                        if (mCancelCurrentOperation || mWaitingOperation) {
                            if (DEBUG) {
                                DebugBLE.logMessage("[GetActivity] OPERATION_WAITING or OPERATION_CANCEL");
                                Log.i(TAG, "[OPERATION_WAITING] or [OPERATION_CANCEL]");
                            }
                            scheduler.shutdown();
                        } else {
                            // Retries while nbRetry is below DEFAULT_NB_RETRY, so the request is
                            // sent that many times in all; with a value of 3, attempts 1 and 2
                            // retry and attempt 3 ends with onFinishGetActivity(null).
                            if (nbRetry < BLE_Const.DEFAULT_NB_RETRY) {
                                if (BLE_Const.DEBUG) {
                                    DebugBLE.logMessage("[GetActivity] ---- Failed to get data, retry ----");
                                    Log.e(TAG, "[GetActivity] -- Retry get activity --");
                                }
                                // The failed attempt's measures and track points are cleared, so
                                // the resent download fills an empty activity; mLastFrame is
                                // cleared so its first frame isn't taken for a repeat. The
                                // executor stays up, and the resend's onSendingData schedules a
                                // fresh timeout.
                                aActivity.getDataStreams().getMeasures().clear();
                                aActivity.getTracks().getListPoint().clear();
                                nbRetry++;
                                nbTrameTotal = 0;
                                mLastFrame = null;
                                aConnectivity.sendData(BLE_Const.COMMAND_GET_ACTIVITY + Utils.intToHex(aActivity.getActivityId()) + BLE_Const.COMMAND_PAYLOAD_16);
                            } else {
                                Log.d(TAG, "LOG : onFinishGetActivity null");
                                scheduler.shutdown();
                                aListener.onFinishGetActivity(null);
                            }
                        }
                    } else {
                        Log.d(TAG, "LOG : onFinishGetActivity");
                        scheduler.shutdown();
                        aListener.onFinishGetActivity(aActivity);
                    }
                }

                private void initDisconnecting() {
                    // Each frame pushes back the point at which the link is reported as
                    // disconnecting.
                    stopTimeoutResponseDisconnecting();
                    // A frame after the end of the download finds its executor shut down.
                    if (!scheduler.isShutdown()) {
                        mScheduledTimeOutDisconnecting = scheduler.schedule(mRunnableTimeoutDisconnecting, BLE_Const.TIMEOUT_DISCONNECTING_DEVICE, TimeUnit.SECONDS);
                    }
                }

                private void stopTimeoutResponseDisconnecting() {
                    if (mScheduledTimeOutDisconnecting != null) {
                        mScheduledTimeOutDisconnecting.cancel(true);
                        mScheduledTimeOutDisconnecting = null;
                    }
                }
            });

            aConnectivity.sendData(BLE_Const.COMMAND_GET_ACTIVITY + Utils.intToHex(aActivity.getActivityId())
                    + BLE_Const.COMMAND_PAYLOAD_16);
            return true;
        }
        return false;
    }

    /**
     * Reads the device settings into device through ParserUtils.parseDataSettings. Each send arms
     * a 5-second Handler timer and a reply disarms it; without a reply the command is resent while
     * nbRetryGetSettings is below DEFAULT_NB_RETRY, so it goes out that many times in all before
     * onOperationCancel.
     */
    @Override
    public boolean getSettings(final IConnectivity aConnectivity, final GDeviceInfo device,
                               final IGActivityDevice.IGetSettingsListener aListener) {
        mCancelCurrentOperation = false;
        if (aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {

                private int nbRetryGetSettings = 1;
                private Handler handler;

                private final Runnable waitGetSettingsData = new Runnable() {
                    @Override
                    public void run() {
                        if (nbRetryGetSettings < BLE_Const.DEFAULT_NB_RETRY) {
                            nbRetryGetSettings++;
                            aConnectivity.sendData(BLE_Const.COMMAND_GET_SETTINGS);
                        } else {
                            aListener.onOperationCancel();
                        }
                    }
                };

                @Override
                public void onSendingData(byte[] data) {
                    Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(data, true));
                    initHandlerGetSettingsData();
                }

                @Override
                public void onReceiveData(byte[] data) {
                    Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(data, true));
                    // The null check covers a reply that comes before any onSendingData has
                    // created the handler.
                    if (handler != null) {
                        handler.removeCallbacks(waitGetSettingsData);
                    }
                    try {
                        // mLastFrame is neither reset nor set here, so the comparison uses the
                        // frame left by the previous operation.
                        if (!Utils.newFrameEgalToLast(mLastFrame, data)) {
                            int status = ParserUtils.parseDataSettings(data, device, aListener);
                            // DATA_PARSED means the settings are ready. ALL_DATA_RECEIVED and
                            // DATA_NOT_READY call onOperationCancel and onDeviceBusy only while
                            // ParserUtils.isDeviceBusy is false. Any other status, like a
                            // ProtocoleException, cancels.
                            switch (status) {
                                case BLE_Const.DATA_PARSED:
                                    aListener.onGetSettings();
                                    break;
                                case BLE_Const.ALL_DATA_RECEIVED:
                                    if (!ParserUtils.isDeviceBusy) {
                                        aListener.onOperationCancel();
                                    }
                                    break;
                                case BLE_Const.DATA_NOT_READY:
                                    if (!ParserUtils.isDeviceBusy) {
                                        aListener.onDeviceBusy();
                                    }
                                    break;
                                default:
                                    aListener.onOperationCancel();
                                    break;
                            }
                        } else {
                            Log.e("Last frame received is egal !");
                        }
                    } catch (ProtocoleException e) {
                        aListener.onOperationCancel();
                    }
                }

                private void initHandlerGetSettingsData() {
                    // A new Handler per send, on the calling thread's Looper; the runnable posted
                    // on it runs there after 5000 ms unless a reply removes it first.
                    handler = new Handler();
                    handler.postDelayed(waitGetSettingsData, 5000);
                }
            });
            aConnectivity.sendData(BLE_Const.COMMAND_GET_SETTINGS);
            return true;
        }
        return false;
    }


    /**
     * Deletes all activities. It works like delete, with a fixed command and no id or payload, and
     * with the same comparison against the mLastFrame left by an earlier operation and no timer.
     */
    @Override
    public boolean deleteAllActivity(final IConnectivity connectivity, final IGActivityDevice.IDeleteActivityListener aListener) {
        mCancelCurrentOperation = false;
        if (connectivity.isConnected()) {
            connectivity.setDataListener(new IConnectivity.IDataTransfert() {

                @Override
                public void onSendingData(byte[] data) {
                    if (DEBUG) {
                        Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(data, true));
                    }
                }

                @Override
                public void onReceiveData(byte[] data) {
                    if (DEBUG) {
                        Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(data, true));
                    }
                    if (!Utils.newFrameEgalToLast(mLastFrame, data)) {
                        aListener.onFinishDeleteActivity(true);
                    } else {
                        Log.e("Last frame received is egal !");
                    }
                }
            });
            connectivity.sendData(BLE_Const.COMMAND_DELETE_ALL_ACTIVITY);
            return true;
        }
        return false;
    }

    /**
     * Only sets the flag. The running operation's listener acts on it at its next frame or send,
     * and the start of the next operation clears it.
     */
    @Override
    public void cancelOperation() {
        mCancelCurrentOperation = true;
    }


    /**
     * Reflects the flag kept by the upload in updateFastFix and by getActivity; every other
     * operation leaves it as it was.
     */
    @Override
    public boolean isDisconnectingDevice() {
        return isDisconnecting;
    }

    /**
     * Only getActivity reads the flag, and only getActivity's start clears it.
     */
    @Override
    public void waitOperation() {
        mWaitingOperation = true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * This method and each put and bind method below return false without using the connection,
     * the same result the other operations give when not connected.
     */
    @Override
    public boolean putXorResult(IConnectivity connectivity, String xorResult) {
        return false;
    }

    @Override
    public boolean putUserName(IConnectivity connectivity, String profil, String firstName) {
        return false;
    }

    @Override
    public boolean putUserInformation(IConnectivity connectivity, String profil, int age, int height,
                                      int gender) {
        return false;
    }

    @Override
    public boolean putTime(IConnectivity connectivity) {
        return false;
    }

    @Override
    public boolean putDisconnect(IConnectivity connectivity) {
        return false;
    }

    @Override
    public boolean putBroadcastIdAccount(IConnectivity connectivity, GDeviceInfo device, GUser user) {
        return false;
    }

    @Override
    public boolean unbindUser(IConnectivity connectivity, String broadcastId) {
        return false;
    }

    @Override
    public boolean unBindUser(IConnectivity connectivity, String broadcastId) {
        return false;
    }
}
