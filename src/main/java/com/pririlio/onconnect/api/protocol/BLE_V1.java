/*
 * Runs a command-and-reply exchange with a device over an IConnectivity. Each supported operation
 * first clears the cancel flag, returns false if the link is down, and otherwise installs a fresh
 * data listener and then sends its opening command. Every write callback triggers a read, so each
 * command gets one reply frame. The header and activity transfers parse each reply with
 * ParserUtils and pick the next command from the result: a re-read, the next frame, a re-request
 * after a decode error, or completion. The cancel flag and oneHeaderKO are shared across calls on
 * the same instance. The put, unbind and fast-fix operations return false and send nothing.
 */
package com.pririlio.onconnect.api.protocol;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.ParserUtils;
import com.pririlio.onconnect.api.utils.Utils;

import java.util.ArrayList;

/**
 * Communication protocol V1 implementation for BLE connectivity.
 */
public  class BLE_V1 implements IProtocol {
    /**
     * Needed because IProtocol extends Serializable.
     */
    private static final long serialVersionUID = 7567374855601542263L;
    private static final String TAG = "BLE_V1";
    private static final boolean DEBUG = BLE_Const.DEBUG;
    /**
     * Returned by getType; NAME is returned by getName.
     */
    private static final int TYPE = 10;
    public static final String NAME = "BLE_V1";

    /**
     * Set to true after any header decode failure and passed to parseHeaderActivity on every later
     * frame. Nothing in this class resets it, so it carries over to later getHeaderList calls on
     * this instance.
     */
    private boolean oneHeaderKO = false;
    /** Flag to stop the current operation */
    private boolean mCancelCurrentOperation = false;
    private boolean mWaitOperation = false;
	


    @Override
    public boolean getHeaderList(final IConnectivity aConnectivity, final IGActivityDevice.IGetHeaderListener aListener) {
        // Cleared at the start so that a cancel from an earlier operation does not stop this one
        // at its first reply.
        mCancelCurrentOperation = false;

        // When the link is down, nothing is sent and false tells the caller no reply will arrive.
        if(aConnectivity.isConnected()) {
            // The listener is installed before the first sendData below, so the write and reply
            // callbacks for that command reach this transfer's state.
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {

                // Per-transfer state: each getHeaderList call creates a new listener, so the lists
                // and counters start empty and at zero. The parser fills mListActivity, and
                // headers that fail every retry are queued in mListActivityToDelete.
                final private ArrayList<GActivity> mListActivity = new ArrayList<GActivity>();
                final private ArrayList<GActivity> mListActivityToDelete = new ArrayList<GActivity>();
                int nbTrameTotal = 0;
                int nbTotalTrameNotReady = 0;
                int nbTrameNotReady = 0;
                private int nbRetry = 0;

                @Override
                public void onSendingData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(aBuffer, true));
                    // Each write is followed by a read, which delivers the reply to onReceiveData.
                    aConnectivity.readData();
                }

                @Override
                public void onReceiveData(byte[] aBuffer) {

                    ++nbTrameTotal;
                    if (DEBUG) Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(aBuffer, true));

                    // Cancellation is only seen when a reply arrives. The listener is told, no
                    // further command is sent, and the exchange ends there.
                    if (mCancelCurrentOperation) {
                        aListener.onOperationCancel();
                        return;
                    }

                    try {
                        // The return code decides the next step: DATA_NOT_READY reads again,
                        // DATA_PARSED asks for the next header, and ALL_DATA_RECEIVED finishes.
                        int nextTrameToSend = ParserUtils.parseHeaderActivity(aBuffer, mListActivity, mListActivityToDelete, aListener, oneHeaderKO);
                        if (nextTrameToSend == BLE_Const.DATA_NOT_READY) {
                            //--> DATA_NOT_READY received
                            Log.i(TAG, "[DATA_NOT_READY received] " + Utils.byteArrayToHexString(aBuffer, true));
                            // The total is kept only for the final debug log. The streak counter
                            // is the one that is limited.
                            ++nbTotalTrameNotReady;
                            ++nbTrameNotReady;
                            // When a run of not-ready replies reaches the limit, the streak is
                            // reset and the exception goes to the catch block below, so it is
                            // handled like a decode error. Its data is null, so getActivityId
                            // gives -1 and no header is queued for removal.
                            if (nbTrameNotReady >= BLE_Const.MAX_NB_TRAME_NOT_READY) {
                                nbTrameNotReady = 0;
                                throw new ProtocoleException("To much data not ready frame", null);
                            }
                            // The device is still preparing data, so this reads again without
                            // sending a new command.
                            aConnectivity.readData();
                        } else if(nextTrameToSend == BLE_Const.DATA_PARSED) {
                            //--> READ_NEXT received
                            nbTrameNotReady = 0;
                            // a good frame ends a failure streak
                            nbRetry = 0;
                            aConnectivity.sendData(BLE_Const.COMMAND_GET_NEXT_HEADER);

                        } else if (nextTrameToSend == BLE_Const.ALL_DATA_RECEIVED) {
                            //--> ALL_DATA_RECEIVED received
                            Log.i(TAG, "[ALL_DATA_RECEIVED received] " + Utils.byteArrayToHexString(aBuffer, true));
                            if (DEBUG) Log.i(TAG, "All data for one header received ! NbTrameNotReady/NbTrameTotal=>" + nbTotalTrameNotReady + "/" + nbTrameTotal);
                            // Remove KO activity for the listener
                            if(mListActivityToDelete.size()>0) {
                                // Headers that failed all retries are removed before completion is
                                // reported. remove(Object) relies on GActivity equality.
                                for(GActivity ga : mListActivityToDelete) {
                                    mListActivity.remove(ga);
                                }
                            }

                            // Completion is reported as true even when some headers were dropped.
                            aListener.onFinishGetHeader(true);
                        }
                    } catch (ProtocoleException e) {
                        // Only value errors log the raw frame. Every ProtocoleException then takes
                        // the same retry path.
                        if (e instanceof ValueException) {
                            Log.e(TAG, "######## Error data from device : " + Utils.byteArrayToHexString(aBuffer, true));
                            Log.e(TAG, "######## Error ValueException : " + e.getMessage());
                        }
                        // The same header is requested again until nbRetry reaches
                        // DEFAULT_NB_RETRY. With a limit of 3, the first three failures in a row
                        // each re-request it, and the fourth moves on. A parsed frame resets the
                        // count.
                        if (nbRetry < BLE_Const.DEFAULT_NB_RETRY) {
                            ++nbRetry;
                            Log.e(TAG, "Error when decoding trame, retrying");
                            Log.e(TAG, "Error : " + e.getMessage());
                            // Marks that a header failed. This value reaches the parser on every
                            // later frame.
                            oneHeaderKO = true;
                            aConnectivity.sendData(BLE_Const.COMMAND_RE_GET_LAST_HEADER);
                        } else {
                            // The counter is reset so that the next header gets its own full set
                            // of retries.
                            nbRetry = 0;
                            Log.w(TAG, "Error when decoding frame after three retry ... next frame");
                            // The id is the last byte of a 20-byte frame, or -1 for any other
                            // length or null data. In that case nothing is queued.
                            int activityId = e.getActivityId();
                            if (activityId >= 0) {
                                GActivity activity = ParserUtils.getActivityFromList(mListActivity, activityId);
                                if (activity != null) {
                                    mListActivityToDelete.add(activity);
                                }

                            }

                            // The failed header is skipped and the transfer moves on.
                            aConnectivity.sendData(BLE_Const.COMMAND_GET_NEXT_HEADER);
                        }
                    }
                }
            });
            // Opens the exchange. Everything after this runs in the listener callbacks.
            aConnectivity.sendData(BLE_Const.COMMAND_GET_HEADER);
            return true;
        }
        return false;
    }

    @Override
    public boolean getActivity(final IConnectivity aConnectivity, final GActivity aActivity, final IGActivityDevice.IGetActivityListener aListener) {
        // Clears any earlier cancel, as in getHeaderList.
        mCancelCurrentOperation = false;

        if(aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {

                // Counts the commands written. The count is reported as progress on each parsed
                // frame.
                int nbTrame = 0;
                private int nbRetry = 0;
                int nbTotalTrameNotReady = 0;
                int nbTrameNotReady = 0;
                int nbTrameTotal = 0;

                @Override
                public void onSendingData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(aBuffer, true));
                    aConnectivity.readData();
                    // The count goes up after the read has been started, so that command is
                    // counted before its reply is parsed.
                    nbTrame++;
                }

                @Override
                public void onReceiveData(byte[] aBuffer) {
                    nbTrameTotal++;
                    if (DEBUG) Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(aBuffer, true));

                    if (mCancelCurrentOperation) {
                        if (DEBUG) Log.i(TAG, "[OPERATION_CANCEL] ");
                        aListener.onOperationCancel();
                        // As the header transfer, this one stops after cancelling and sends no
                        // further request.
                        return;
                    }

                    try {
                        // Parses the frame into aActivity in place. The same object is later
                        // passed to onFinishGetActivity.
                        int nextTrameToSend = ParserUtils.parseActivity(aBuffer, aActivity);
                        if (nextTrameToSend == BLE_Const.DATA_NOT_READY) {
                            //--> DATA_NOT_READY received
                            Log.i(TAG, "[DATA_NOT_READY received] " + Utils.byteArrayToHexString(aBuffer, true));
                            ++nbTotalTrameNotReady;
                            ++nbTrameNotReady;
                            // Same streak limit as the header transfer. Reaching it turns the
                            // not-ready run into a retry through the catch block.
                            if (nbTrameNotReady >= BLE_Const.MAX_NB_TRAME_NOT_READY) {
                                nbTrameNotReady = 0;
                                throw new ProtocoleException("To much data not ready frame", null);
                            }
                            aConnectivity.readData();
                        } else if(nextTrameToSend == BLE_Const.DATA_PARSED) {
                            //--> READ_NEXT received
                            nbTrameNotReady = 0;
                            // a good frame ends a failure streak
                            nbRetry = 0;
                            // Progress is the number of commands written so far, reported before
                            // the next frame is requested.
                            aListener.onGetActivityProgress(nbTrame);
                            aConnectivity.sendData(BLE_Const.COMMAND_GET_NEXT_DATA_FRAME);		
                        } else if (nextTrameToSend == BLE_Const.ALL_DATA_RECEIVED) {
                            //--> ALL_DATA_RECEIVED received
                            Log.i(TAG, "[ALL_DATA_RECEIVED received] " + Utils.byteArrayToHexString(aBuffer, true));
                            if (DEBUG) Log.i(TAG, "All data for one activity received ! NbTrameNotReady/NbTrameTotal=>" + nbTotalTrameNotReady + "/" + nbTrameTotal);
                            Log.d(TAG, "LOG : onFinishGetActivity");
                            aListener.onFinishGetActivity(aActivity);
                        }
                    } catch (ProtocoleException e) {
                        if (e instanceof ValueException) {
                            Log.e(TAG, "######## Error data from device : " + Utils.byteArrayToHexString(aBuffer, true));
                            Log.e(TAG, "######## Error ValueException : " + e.getMessage());
                        }
                        if (nbRetry < BLE_Const.DEFAULT_NB_RETRY) {
                            ++nbRetry;
                            // The count is lowered before the re-request, so progress does not go
                            // up. After 5 writes, a failure brings it to 4, and writing the
                            // re-request brings it back to 5.
                            nbTrame--;
                            Log.e(TAG, "Error when decoding trame, retrying");
                            Log.e(TAG, "Error : " + e.getMessage());
                            aConnectivity.sendData(BLE_Const.COMMAND_RE_GET_LAST_DATA_FRAME);

                        } else {
                            nbRetry = 0;
                            Log.w(TAG, "Error when decoding frame after three retry ... next frame");
                            // After the retries run out, the transfer moves on to the next frame.
                            // Whatever parseActivity already stored in aActivity stays there.
                            aConnectivity.sendData(BLE_Const.COMMAND_GET_NEXT_DATA_FRAME);
                        }
                    }
                }
            });
            // The request is the command prefix, then the activity id encoded by Utils.intToHex,
            // then the fixed payload suffix.
            aConnectivity.sendData(BLE_Const.COMMAND_GET_ACTIVITY + Utils.intToHex(aActivity.getActivityId()) + BLE_Const.COMMAND_PAYLOAD_16);            
            return true;
        }
        return false;
    }

    /**
     * Delete one activity on the device.
     * 
     * @param aConnectivity Protocol connectivity
     * @param activity Activity to delete
     * @param aListener Invocation
     * @return - true if the delete request was sent
     */
    @Override
    public boolean delete(final IConnectivity aConnectivity, final GActivity activity, final IGActivityDevice.IDeleteActivityListener aListener) {
        // Clears the cancel flag, although this listener never checks it.
        mCancelCurrentOperation = false;

        if(aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {                

                @Override
                public void onSendingData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(aBuffer, true));
                    aConnectivity.readData();
                }

                @Override
                public void onReceiveData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(aBuffer, true));
                    // Any reply counts as success. The reply bytes are logged but not checked.
                    aListener.onFinishDeleteActivity( true);

                }
            });
            // Same layout as the get-activity request: prefix, hex id, payload suffix.
            aConnectivity.sendData(BLE_Const.COMMAND_DELETE_ACTIVITY + Utils.intToHex(activity.getActivityId()) + BLE_Const.COMMAND_PAYLOAD_16);            
            return true;
        }
        return false;
    }

    /**
     * Delete all activities on the device.
     * 
     * @param aConnectivity Protocol connectivity
     * @param aListener Invocation
     * @return - true if the delete request was sent
     */
    @Override
    public boolean deleteAllActivity(final IConnectivity aConnectivity, final IGActivityDevice.IDeleteActivityListener aListener) {
        mCancelCurrentOperation = false;

        if(aConnectivity.isConnected()) {
            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {                

                @Override
                public void onSendingData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(aBuffer, true));
                    aConnectivity.readData();
                }

                @Override
                public void onReceiveData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(aBuffer, true));
                    // As with a single delete, the first reply reports success without being
                    // checked.
                    aListener.onFinishDeleteActivity( true);
                }
            });
            aConnectivity.sendData(BLE_Const.COMMAND_DELETE_ALL_ACTIVITY);            
            return true;
        }
        return false;
    }

    /**
     * Cancel current operation
     */
    @Override
    public void cancelOperation() {
        // Only sets the flag. The header and activity transfers act on it when their next reply
        // arrives, and the delete and settings listeners ignore it.
        mCancelCurrentOperation = true;
    }

    /**
     * Get general information 
     * 
     * @param aConnectivity : protocol connectivity
     * @param device : device info to fill
     * @param aListener : get settings lister
     */
    @Override
    public boolean getSettings(final IConnectivity aConnectivity, final GDeviceInfo device, final IGActivityDevice.IGetSettingsListener aListener) {
        mCancelCurrentOperation = false;

        if(aConnectivity.isConnected()) {

            aConnectivity.setDataListener(new IConnectivity.IDataTransfert() {              

                // This field is final and stays at zero. This listener never retries.
                private final int nbRetry = 0;

                @Override
                public void onSendingData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA WRITE] " + Utils.byteArrayToHexString(aBuffer, true));
                    aConnectivity.readData();                    
                }

                @Override
                public void onReceiveData(byte[] aBuffer) {
                    if (DEBUG) Log.i(TAG, "[DATA READ] " + Utils.byteArrayToHexString(aBuffer, true));
                    try {
                        if (DEBUG) Log.i(TAG, "LOG : getSettings - ParserUtils.parseDataSettings called.");
                        // Fills device from the single reply. onGetSettings is called only after
                        // parsing succeeds.
                        ParserUtils.parseDataSettings(aBuffer, device, aListener);
                        aListener.onGetSettings();
                    } catch (ProtocoleException e) {
                        // A parse failure is reported as a cancel, and no new request is sent.
                        aListener.onOperationCancel();
                    }
                }
            });            
            aConnectivity.sendData(BLE_Const.COMMAND_GET_SETTINGS);
            return true;
        }
        return false;
    }


    /**
     * Not supported by this protocol.
     */
    @Override
    public boolean updateFastFix(IConnectivity connectivity, byte[] data, IGActivityDevice.IUpdateFastFixListener listener) {
        // false means nothing was sent, and this call never invokes the listener.
        return false;
    }

    /**
     * Not supported by this protocol.
     * @param connectivity
     */
    @Override
    public boolean putTime(IConnectivity connectivity) {
        return false;
    }

    /**
     * Not supported by this protocol.
     * @param connectivity
     */
    @Override
    public boolean putUserName(IConnectivity connectivity, String profil, String firstName) {
        return false;
    }


    /**
     * Not supported by this protocol.
     * @param connectivity
     */
    @Override
    public boolean putXorResult(IConnectivity connectivity, String xor) {
        return false;
    }


    /**
     * Not supported by this protocol.
     * @param connectivity
     * @param deviceInfo
     * @param user
     */
    @Override
    public boolean putBroadcastIdAccount(IConnectivity connectivity, GDeviceInfo deviceInfo, GUser user) {
        return false;
    }

    /**
     * Not supported by this protocol.
     * @param connectivity
     * @param profil
     * @param age
     * @param height
     * @param gender
     */
    @Override
    public boolean putUserInformation(IConnectivity connectivity, String profil, int age, int height, int gender) {
        return false;
    }

    @Override
    public boolean putDisconnect(IConnectivity connectivity) {
        // No disconnect command exists in this protocol, so nothing is sent and false is returned.
        return false;
    }

    /**
     * Not supported by this protocol.
     * @param connectivity
     * @param identifier
     */
    @Override
    public boolean unbindUser(IConnectivity connectivity, String identifier) {
        return false;
    }

    /**
     * Not supported by this protocol.
     * @param connectivity
     * @param userId
     */
    @Override
    public boolean unBindUser(IConnectivity connectivity, String userId) {
        return false;
    }

    @Override
    public void waitOperation() {
        // Only sets the flag. No transfer in this class reads it.
        mWaitOperation = true;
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
     * Disconnection device and remove device from bonding list
     */
    @Override
    public boolean isDisconnectingDevice() {
        // Always true for this protocol, whatever the connection state.
        return true;
    }




}
