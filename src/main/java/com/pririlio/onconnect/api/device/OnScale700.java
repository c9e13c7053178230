/*
 * Drives a Bluetooth LE weight scale. Most device operations go straight to the protocol and
 * connectivity objects from the base class. initialyzeDevice stores the device info, listener and
 * user in fields that later callbacks read, then starts a chain of reads. In that chain each step
 * installs a new data listener before it sends its request, so each reply triggers the next
 * request. After the reads, notifications are enabled and the last data listener decodes hex
 * frames. Registration frames fill a profile map, measurement frames create Weight objects, and
 * append frames complete those weights. Results reach the initialize listener when eight profiles
 * are known, or when a timer expires with no further frame.
 */
package com.pririlio.onconnect.api.device;

import android.os.Handler;
import android.os.Looper;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.connectivity.ble.BluetoothLeService;
import com.pririlio.onconnect.api.protocol.IProtocol;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OnScale700<U extends IConnectivity, T extends IProtocol> extends ADevice<U, T> {

    private static final String TAG = "OnScale700";
    private static final boolean DEBUG = false;

    public static final String ONSCALE700_NAME = "Scale 700";
    public static final String ONSCALE700_ID = "51";
    public final static int ONSCALE700_TYPE = 2001;
    public final static List<String> ONSCALE700_BROADCAST = new ArrayList<String>() {
        {
            add("Scale 700");
            add("1257B");
        }
    };

    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_FLAG_USER_ID = 0;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_FLAG_BASAL_METABOLISM = 1;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_FLAG_BODY_FAT_RADIO = 2;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_FLAG_BODY_WATER_RATIO = 3;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_FLAG_VISCERAL_FAT_LEVEL = 4;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_FLAG_MUSCLE_MASS_RATIO = 5;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_BONE_DENSITY = 6;
    public final static int WEIGHT_SCALE_APPEND_MEASUREMENT_BATTERY = 7;

    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_UTC = 0;
    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_WEIGHT_DIFFERENT_VALUE = 1;
    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_IMPEDANCE = 2;
    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_USER_ID = 3;
    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_MEASUREMENT_STATUS = 4;
    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_WEIGHT_UNIT = 5;
    public final static int WEIGHT_SCALE_MEASUREMENT_FLAG_DOUBTABLE = 7;
    public static final int ERROR_TYPE_BAD_PROFIL = -1;
    /**
     * Static flag shared by every instance and read in the append-frame branch. When it is true,
     * an append frame stamped more than 30 seconds before now discards the last decoded weight
     * instead of completing it.
     */
    public static boolean isRealFirstWeight = false;
    private static final long serialVersionUID = -4402708165627000998L;
    private Handler handler;
    private GDeviceInfo mDeviceInfo;
    private IGActivityDevice.IInitialyzeDeviceListener mInitialyzeDeviceListener;
    private GUser mUser;


    public OnScale700(U connectivity, T protocol) {
        super(connectivity, protocol);
    }

    @Override
    public void connect(GDeviceInfo deviceInfo) {
        getConnection().connect(deviceInfo);
    }

    @Override
    public void stopServices() {
        getConnection().stop();
    }

    @Override
    public boolean isConnected() {
        return getConnection().isConnected();
    }

    @Override
    public boolean disconnect() {
        handler = new Handler(Looper.getMainLooper());
        return getConnection().disconnect();
    }

    @Override
    public String getId() {
        return ONSCALE700_ID;
    }

    @Override
    public boolean getActivityList(IGActivityDevice.IGetHeaderListener listener) {
        return getProtocol().getHeaderList(getConnection(), listener);
    }

    @Override
    public boolean getActivityData(GActivity activity, IGActivityDevice.IGetActivityListener listener) {
        return getProtocol().getActivity(getConnection(), activity, listener);
    }

    @Override
    public boolean deleteActivity(GActivity activity, IGActivityDevice.IDeleteActivityListener listener) {
        return getProtocol().delete(getConnection(), activity, listener);
    }

    @Override
    public boolean deleteAllActivity(IGActivityDevice.IDeleteActivityListener listener) {
        return getProtocol().deleteAllActivity(getConnection(), listener);
    }

    @Override
    public int getType() {
        // The type code is a sum of three codes, for example 2001 plus the values reported by the
        // connection and the protocol.
        return ONSCALE700_TYPE + getConnection().getType() + getProtocol().getType();
    }

    @Override
    public boolean applyUserSettings(GUser user) {
        // Reports failure without contacting the device.
        return false;
    }

    @Override
    public boolean getSettings(IGActivityDevice.IGetSettingsListener listener, GDeviceInfo deviceInfo) {
        return getProtocol().getSettings(getConnection(), deviceInfo, listener);
    }

    @Override
    public boolean updateFastFix(IGActivityDevice.IUpdateFastFixListener listener, byte[] data) {
        return getProtocol().updateFastFix(getConnection(), data, listener);
    }


    @Override
    public boolean putUserName(String profil, String firstName) {
        return getProtocol().putUserName(getConnection(), profil, firstName);
    }

    @Override
    public boolean putDisconnect(IGActivityDevice.IDisconnectDeviceListener listener) {
        return getProtocol().putDisconnect(getConnection());
    }

    @Override
    public boolean initialyzeDevice(IGActivityDevice.IInitialyzeDeviceListener listener, GDeviceInfo deviceInfo, GUser user) {
        // Delegates with firstGetWeight false.
        return initialyzeDevice(listener, deviceInfo, user, false);
    }

    /**
     * The fields are set before the chain starts because every later callback reads them. Returns
     * true at once; the real outcome arrives only through the listener.
     */
    public boolean initialyzeDevice(IGActivityDevice.IInitialyzeDeviceListener listener, GDeviceInfo deviceInfo, GUser user, final boolean firstGetWeight) {
        mDeviceInfo = deviceInfo;
        mInitialyzeDeviceListener = listener;
        mUser = user;
        getSerialNumber(firstGetWeight);
        return true;
    }

    private void getSerialNumber(final boolean firstGetWeight) {
        // The listener is replaced before the request is sent, so the reply lands here. The reply
        // bytes are ignored and only move the chain on to the hardware version.
        getConnection().setDataListener(new IConnectivity.IDataTransfert() {

            @Override
            public void onSendingData(byte[] data) {

            }

            @Override
            public void onReceiveData(byte[] data) {
                getHardwareVersion(firstGetWeight);
            }
        });
        getConnection().getSerialNumber();
    }

    public void getHardwareVersion(final boolean firstGetWeight) {
        getConnection().setDataListener(new IConnectivity.IDataTransfert() {

            @Override
            public void onSendingData(byte[] data) {

            }

            @Override
            public void onReceiveData(byte[] data) {
                getFirmwareVersion(firstGetWeight);
            }
        });
        getConnection().getHardwareVersion();
    }

    public void getFirmwareVersion(final boolean firstGetWeight) {
        getConnection().setDataListener(new IConnectivity.IDataTransfert() {

            @Override
            public void onSendingData(byte[] data) {

            }

            @Override
            public void onReceiveData(byte[] data) {
                // Firmware bytes become a String with the platform default charset; this is the
                // only reply in the chain whose content is kept.
                mDeviceInfo.setFirmwareVersion(new String(data));
                getManufactureName(firstGetWeight);
            }
        });
        getConnection().getFirmwareVersion();
    }

    private void getManufactureName(final boolean firstGetWeight) {
        getConnection().setDataListener(new IConnectivity.IDataTransfert() {

            @Override
            public void onSendingData(byte[] data) {

            }

            @Override
            public void onReceiveData(byte[] data) {
                getSoftwareVersion(firstGetWeight);
            }
        });
        getConnection().getManufactureName();
    }

    private void getSoftwareVersion(final boolean firstGetWeight) {
        getConnection().setDataListener(new IConnectivity.IDataTransfert() {

            @Override
            public void onSendingData(byte[] data) {

            }

            @Override
            public void onReceiveData(byte[] data) {
                setDescriptorWeightScaleMeasurement(firstGetWeight);
            }
        });
        getConnection().getSoftwareVersion();
    }

    private void setDescriptorWeightScaleMeasurement(final boolean firstGetWeight) {
        // These two collections are created once per run and captured by the nested listeners, so
        // they build up across all frames of one session.
        final Map<String, GProfil> profils = new HashMap<String, GProfil>();
        final List<Weight> weights = new ArrayList<Weight>();
        getConnection().setDataListener(new IConnectivity.IDataTransfert() {

            @Override
            public void onReceiveData(byte[] data) {
                // The first frame after the measurement descriptor is written picks the path. With
                // no stored password the registration listener takes over; otherwise the sync
                // listener does.
                if (mDeviceInfo.getPassword() == null || mDeviceInfo.getPassword().equals("")) {
                    // Hex characters 2 to 10 are bytes 1 to 4 of the frame, kept as eight hex
                    // characters.
                    mDeviceInfo.setPassword(Utils.byteArrayToHexString(data, false).substring(2, 10));
                    getConnection().setDataListener(new IConnectivity.IDataTransfert() {

                        @Override
                        public void onSendingData(byte[] data) {
                        }

                        @Override
                        public void onReceiveData(byte[] data) {
                            String dataString = Utils.byteArrayToHexString(data, false);
                            if (dataString.startsWith("a1")) {
                                String challengeString = dataString.substring(2, 10);
                                // The answer is the password XORed digit by digit with the same
                                // four-byte slice of the frame.
                                String xorResult = xorHex(mDeviceInfo.getPassword(), challengeString);
                                getProtocol().putXorResult(getConnection(), xorResult);
                            } else if (dataString.startsWith("83")) {
                                // The profile id is byte 1 and the name starts at byte 2. "00"
                                // pairs are stripped from the hex before it is decoded to text and
                                // trimmed.
                                String userName = dataString.substring(4).replaceAll("00", "");
                                String idProfil = dataString.substring(2, 4);

                                userName = Utils.hexToString(userName);
                                GProfil profil = new GProfil();
                                profil.setUsername(userName.trim());
                                profils.put(idProfil, profil);
                                // Success fires only when the map holds eight distinct ids. A
                                // repeated id overwrites its entry without growing the map, and no
                                // weights are passed on this path.
                                if (profils.size() == 8) {
                                    mInitialyzeDeviceListener.onInitialyzeSuccess(mDeviceInfo, profils, null);
                                }
                            }
                        }
                    });
                    // This request starts the registration exchange whose replies the listener
                    // above handles.
                    getProtocol().putBroadcastIdAccount(getConnection(), mDeviceInfo, mUser);
                } else {
                    getConnection().setDataListener(new IConnectivity.IDataTransfert() {
                        // The two timers race to call waitRetryGetNextPacket: one is a 60 second
                        // fallback after a c0 frame, the other a 5 second idle timer between
                        // weight frames.
                        Handler globalSynchroHandler;
                        Handler twoFramesPerWeightHandler;

                        @Override
                        public void onSendingData(byte[] data) {
                        }

                        @Override
                        public void onReceiveData(byte[] data) {

                            String dataString = Utils.byteArrayToHexString(data, false);

                            if (dataString.startsWith("a1")) {
                                // Challenge frames are only answered from the frame that opened this session
                            } else if (dataString.startsWith("c0")) {
                                // User information is sent only when the frame's id, byte 1,
                                // matches the user's profile. A disconnect and the 60 second
                                // fallback follow in every case.
                                String idProfil = dataString.substring(2, 4);
                                if (idProfil.equals(mUser.getProfil())) {
                                    putUserInformation(mUser.getProfil(), mUser.getGenderType(), mUser.getAge(), mUser.getHeight());
                                }
                                getProtocol().putDisconnect(getConnection());
                                initHandlerError();
                            } else if (dataString.length() > 34 && dataString.substring(34, 36).equals(mUser.getProfil())) {
                                initHandler();
                                weight = new Weight();
                                weight.setWeightScaleMeasurement(dataString);
                                // Normal-measurement marking depends on the second character of
                                // the flag-byte bit string being '0' and the eighth being '1'.
                                String flagField = Utils.hexToBinary(dataString.substring(0, 2));
                                if (flagField.charAt(1) == '0' && flagField.charAt(7) == '1') {
                                    weight.setmNormalMeasurementData(true);
                                }

                                Log.e(TAG, "WEIGHT DATA STRING  !!!!!!!!!! \n" + dataString);
                                // The three weight bytes arrive low byte first and are reordered
                                // most significant first; for example "5e","1e","00" gives
                                // "001e5e". The "00" prefix keeps eight hex digits inside the int
                                // range for Integer.decode.
                                String weightData = dataString.substring(6, 8) + dataString.substring(4, 6) + dataString.substring(2, 4);
                                long weightValue = Integer.decode("0x" + "00" + weightData);
                                String digits = dataString.substring(8, 10);
                                // The exponent byte is signed. For example, "fe" is -2, so 7774 *
                                // 10^-2 = 77.74, and "00" is 0.
                                short exponent = (byte) Integer.parseInt(digits, 16);
                                weight.setmWeight((float) (weightValue * Math.pow(10, exponent)));
                                weights.add(weight);
                            } else if (dataString.length() > 10 && dataString.substring(10, 12).equals(mUser.getProfil())) {
                                if (twoFramesPerWeightHandler != null) {
                                    twoFramesPerWeightHandler.removeCallbacks(waitRetryGetNextPacket);
                                }
                                // Bytes 1 to 4 hold the timestamp decoded by toDate.
                                byte[] byteArrays = {data[1], data[2], data[3], data[4]};
                                Date date = toDate(byteArrays);
                                boolean isOldDate = false;
                                if (isRealFirstWeight && ((new Date().getTime()) - date.getTime()) > 1000 * 30) {
                                    isOldDate = true;
                                }
                                if (isOldDate) {
                                    // A stale record removes its weight. weightScaleAppend is not
                                    // advanced, so the next append frame still targets the same
                                    // index.
                                    if (weights.size() > 0) {
                                        weights.remove(weights.size() - 1);
                                    }
                                } else {
                                    // weightScaleAppend counts completed weights, so the nth
                                    // accepted append frame fills the nth weight in arrival order.
                                    weights.get(weightScaleAppend).setDate(date);

                                    // Four two-byte values sit at bytes 6 to 13, low byte first,
                                    // each decoded by ToSFloat.
                                    byteArrays = new byte[]{data[6], data[7]};
                                    weights.get(weightScaleAppend).setmBodyFatRatio(OnScale700.this.ToSFloat(byteArrays));
                                    byteArrays = new byte[]{data[8], data[9]};
                                    weights.get(weightScaleAppend).setmBodyWaterRatio(OnScale700.this.ToSFloat(byteArrays));
                                    byteArrays = new byte[]{data[10], data[11]};
                                    weights.get(weightScaleAppend).setmMuscleMassRatio(OnScale700.this.ToSFloat(byteArrays));
                                    byteArrays = new byte[]{data[12], data[13]};
                                    weights.get(weightScaleAppend).setmBoneDensity(OnScale700.this.ToSFloat(byteArrays));
                                    weightScaleAppend++;

                                    initHandler();
                                }
                            } else if (dataString.length() > 34 && !dataString.substring(34, 36).equals(mUser.getProfil())) {
                                if (globalSynchroHandler != null) {
                                    globalSynchroHandler.removeCallbacks(waitRetryGetNextPacket);
                                }
                                mInitialyzeDeviceListener.onError(ERROR_TYPE_BAD_PROFIL, dataString.substring(34, 36));
                            } else if (dataString.length() > 10 && !dataString.substring(10, 12).equals(mUser.getProfil())) {
                                // Both timers are cancelled here, so nothing is reported except
                                // the error.
                                if (globalSynchroHandler != null)
                                    globalSynchroHandler.removeCallbacks(waitRetryGetNextPacket);
                                if (twoFramesPerWeightHandler != null)
                                    twoFramesPerWeightHandler.removeCallbacks(waitRetryGetNextPacket);
                                mInitialyzeDeviceListener.onError(ERROR_TYPE_BAD_PROFIL, dataString.substring(10, 12));
                            }
                        }

                        // These fields live on the anonymous listener and so survive from one
                        // frame to the next within a session.
                        Weight weight = null;
                        int weightScale = 0;
                        int weightScaleAppend = 0;

                        // Passes whatever weights were collected so far, with a null profile map.
                        private final Runnable waitRetryGetNextPacket = new Runnable() {
                            public void run() {
                                Log.d(TAG, "LOG : waitRetryGetNextPacket");
                                mInitialyzeDeviceListener.onInitialyzeSuccess(mDeviceInfo, null, weights);
                            }
                        };

                        private void initHandlerError() {
                            // new Handler() binds to the Looper of the thread that receives the
                            // frame.
                            globalSynchroHandler = new Handler();
                            globalSynchroHandler.postDelayed(waitRetryGetNextPacket, 1000 * 60);
                        }

                        // The 5 second window is measured from the latest measurement or append
                        // frame.
                        private void initHandler() {
                            // a new frame restarts the wait, so the weights are reported once
                            if (twoFramesPerWeightHandler != null) {
                                twoFramesPerWeightHandler.removeCallbacks(waitRetryGetNextPacket);
                            }
                            twoFramesPerWeightHandler = new Handler();
                            twoFramesPerWeightHandler.postDelayed(waitRetryGetNextPacket, 5000);
                        }
                    });
                    // The frame that chose this path is also inspected here. If it carries the
                    // challenge, the answer and a time update are sent, and later challenge frames
                    // are ignored by the new listener.
                    String dataString = Utils.byteArrayToHexString(data, false);
                    if (dataString.startsWith("a1")) {
                        String challengeString = dataString.substring(2, 10);
                        String xorResult = xorHex(mDeviceInfo.getPassword(), challengeString);
                        getProtocol().putXorResult(getConnection(), xorResult);
                        getProtocol().putTime(getConnection());
                    }
                }
            }

            @Override
            public void onSendingData(byte[] data) {
            }
        });
        // Descriptor setup is chained like the reads: each completed descriptor write enables the
        // next characteristic.
        getConnection().setInitialisationListener(new IConnectivity.IInitialisationListener() {

            @Override
            public void onWriteDescriptor() {
                setDescriptorWeightScaleAppendMeasurement();
            }
        });
        getConnection().initIndicate(BluetoothLeService.UUID_CHARACTERISTIC_WEIGHT_SCALE_MEASUREMENT);
    }

    /**
     * The bytes are reversed, read as a count of seconds, turned into milliseconds and added to a
     * fixed epoch parsed in the Europe/Paris zone. For example, a count of 60 gives one minute
     * after that epoch.
     */
    public Date toDate(byte[] bytes) {
        long seconds = Utils.bytesArrayToLong(Utils.revertByteArray(bytes));
        seconds *= 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

        Date epoch;
        try {
            epoch = sdf.parse("2010-01-01 00:00:00");
        } catch (ParseException e) {
            Log.e(TAG, "date invalide");
            epoch = null;
        }
        seconds += epoch.getTime();

        return new Date(seconds);
    }

    /**
     * A 12-bit signed mantissa comes from the low byte plus the low nibble of the high byte, and a
     * 4-bit signed exponent from the high nibble. For example {0xE6, 0xF0}: mantissa 230, exponent
     * 15 becomes -1, so the result is 23.0.
     */
    public float ToSFloat(byte[] bytesArray) {
        int mantissa, exponent;
        mantissa = ToInt(bytesArray[0]) + ((ToInt(bytesArray[1]) & 0x0F) << 8);
        mantissa = unsignedToSigned(mantissa, 12);
        exponent = ToInt(bytesArray[1]) >> 4;
        exponent = unsignedToSigned(exponent, 4);
        return (float) (mantissa * Math.pow(10, exponent));
    }

    public void setDescriptorWeightScaleAppendMeasurement() {
        getConnection().setInitialisationListener(new IConnectivity.IInitialisationListener() {

            @Override
            public void onWriteDescriptor() {
                setDescriptorUploadInformation();
            }
        });
        // Reached from the first descriptor-write callback; its own write completion moves on to
        // upload information.
        getConnection().initIndicate(BluetoothLeService.UUID_CHARACTERISTIC_WEIGHT_SCALE_APPEND_MEASUREMENT);
    }

    public void setDescriptorUploadInformation() {
        getConnection().setInitialisationListener(new IConnectivity.IInitialisationListener() {

            @Override
            public void onWriteDescriptor() {
                setDescriptorIntermediateWeightScaleMeasurement();
            }
        });
        // Third step of the descriptor chain; its write completion enables the intermediate
        // measurement.
        getConnection().initIndicate(BluetoothLeService.UUID_CHARACTERISTIC_UPLOAD_INFORMATION);
    }

    public void setDescriptorIntermediateWeightScaleMeasurement() {
        getConnection().setInitialisationListener(new IConnectivity.IInitialisationListener() {

            // Empty callback, so the descriptor chain ends after the intermediate measurement
            // notification.
            @Override
            public void onWriteDescriptor() {

            }
        });
        // Unlike the earlier steps, this characteristic uses notify rather than indicate.
        getConnection().initNotify(BluetoothLeService.UUID_CHARACTERISTIC_INTERMEDIATE_WEIGHT_SCALE_MEASUREMENT);
    }

    /**
     * Reads the value as two's complement of the given bit width. For example, size 12 with 0xFFF:
     * bit 11 is set, so the result is -(2048 - 2047) = -1.
     */
    private int unsignedToSigned(int unsigned, int size) {
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }
        return unsigned;
    }

    public int ToInt(byte bytes) {
        // Masking gives the unsigned value 0 to 255 of a byte.
        return bytes & 0xFF;
    }

    /**
     * XORs hex strings digit by digit, returning uppercase with the length of a. For example
     * xorHex("1a2b", "0f0f") gives "1524". A b shorter than a throws, and so does any non-hex
     * character.
     */
    public String xorHex(String a, String b) {
        char[] chars = new char[a.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = toHex(fromHex(a.charAt(i)) ^ fromHex(b.charAt(i)));
        }
        return new String(chars);
    }

    /**
     * Accepts upper and lower case, so mixed-case input is allowed.
     */
    private static int fromHex(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Output digits are always uppercase.
     */
    private char toHex(int nibble) {
        if (nibble < 0 || nibble > 0xF) {
            throw new IllegalArgumentException();
        }
        return "0123456789ABCDEF".charAt(nibble);
    }

    @Override
    public boolean putUserInformation(String profil, int genderType, int age, int height) {
        // The protocol takes age and height before genderType, so the arguments are reordered
        // here.
        return getProtocol().putUserInformation(getConnection(), profil, age, height, genderType);
    }

    @Override
    public boolean unBindUser(String profil) {
        return getProtocol().unBindUser(getConnection(), profil);
    }

    @Override
    public boolean putTime() {
        return getProtocol().putTime(getConnection());
    }
}
