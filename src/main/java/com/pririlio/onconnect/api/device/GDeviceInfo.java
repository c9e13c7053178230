/*
 * Holds a device's descriptive strings, such as model, name, serial, firmware, MAC and password,
 * with plain getters and setters. Every string field starts as "" and the broadcast list starts
 * empty, so a default-built instance never returns null unless a setter or the constructor stores
 * one. Two helpers work from the numeric model code: one maps it to a model id string, and the
 * other reports elevation support from the model prefix.
 */
package com.pririlio.onconnect.api.device;

import com.pririlio.onconnect.api.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable, so every stored value must be serializable too; a broadcast list that is not will
 * make writing the object fail with NotSerializableException.
 */
public class GDeviceInfo implements Serializable {

    private static final String TAG = GDeviceInfo.class.getSimpleName();
    /**
     * Fixed so serialized instances keep loading across compatible changes; altering it makes
     * earlier serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2823849260902514495L;

    private String mModel = "";
    private String mModelId = "";
    private String mDeviceName = "";
    /**
     * Replaced by reference in the constructor and setter, not copied.
     */
    private List<String> mDeviceBroadcast = new ArrayList<String>();
    private String mSerialNumber = "";
    private String mFirmwareVersion = "";
    private String mFirmwareVersionId = "";
    private String mMACAddress = "";
    /**
     * Defaults to false; nothing in this class derives it, only setLastFirmware changes it.
     */
    private boolean isLastFirmware = false;
    private String mPassword = "";
    private String mHardwareVersion = "";
    private String mManufactureName = "";
    private String mSoftwareVersion = "";

    public GDeviceInfo() {
        // default constructor
    }

    /**
     * Sets eight of the fields; password, hardware, manufacturer and software versions keep their
     * "" defaults and isLastFirmware stays false. Arguments are stored as given, null included.
     */
    public GDeviceInfo(String model, String modelId, String deviceName, List<String> deviceBroadcast,
            String serialNumber, String firmwareVersion, String firmwareVersionId, String MACAddress) {
        mModel = model;
        mModelId = modelId;
        mDeviceName = deviceName;
        mDeviceBroadcast = deviceBroadcast;
        mSerialNumber = serialNumber;
        mFirmwareVersion = firmwareVersion;
        Log.d(TAG, "LOG : GDeviceInfo - set firmwareVersionID : " + firmwareVersion);
        mFirmwareVersionId = firmwareVersionId;
        mMACAddress = MACAddress;
    }

    /**
     * getter model
     */
    public String getModel() {
        return mModel;
    }

    /**
     * getter model id
     */
    public String getModelId() {
        return mModelId;
    }

    /**
     * setter model
     */
    public void setModel(String model) {
        mModel = model;
    }

    /**
     * setter model id
     */
    public void setModelId(String modelId) {
        mModelId = modelId;
    }

    /**
     * getter device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * setter device name
     */
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * getter device broadcast
     */
    public List<String> getDeviceBroadcast() {
        // Returns the stored list itself, so changes a caller makes to it change this object.
        return mDeviceBroadcast;
    }

    /**
     * setter device broadcast
     */
    public void setDeviceBroadcast(List<String> deviceBroadcast) {
        mDeviceBroadcast = deviceBroadcast;
    }

    /**
     * getter serial number
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * setter serial number
     */
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * getter firmware
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getFirmwareVersionId() {
        return mFirmwareVersionId;
    }

    /**
     * setter firmware
     */
    public void setFirmwareVersion(String firmwareVersion) {
        Log.d(TAG, "LOG : setFirmwareVersion : " + firmwareVersion);
        mFirmwareVersion = firmwareVersion;
    }

    public void setFirmwareVersionId(String firmwareId) {
        Log.d(TAG, "LOG : setFirmwareVersionId - set firmwareVersionID : " + mFirmwareVersion);
        mFirmwareVersionId = firmwareId;
    }

    /**
     * getter MAC Address
     */
    public String getMACAddress() {
        return mMACAddress;
    }

    /**
     * setter MAC Address
     */
    public void setMACAddress(String MACAddress) {
        mMACAddress = MACAddress;
    }

    /**
     * getter if last firmware
     */
    public boolean isLastFirmware() {
        return isLastFirmware;
    }

    /**
     * setter if last firmware
     */
    public void setLastFirmware(boolean isLastFirmware) {
        this.isLastFirmware = isLastFirmware;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public void setHardwareVersion(String mHardwareVersion) {
        this.mHardwareVersion = mHardwareVersion;
    }

    public String getManufactureName() {
        return mManufactureName;
    }

    public void setManufactureName(String mManufactureName) {
        this.mManufactureName = mManufactureName;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setSoftwareVersion(String mSoftwareVersion) {
        this.mSoftwareVersion = mSoftwareVersion;
    }

    /**
     * Despite the name, takes the numeric model code and returns the matching OnMove200 model id
     * string, or null for any code not listed. Example: 500 maps to "62" and 501 to "64".
     */
    public static String getRealModelIdUsingModelName(int model) {
        String realModel = null;
        switch (model) {
            case OnMove200.ONMOVE_MODELNAME_200_EU:
                realModel = OnMove200.ONMOVE_MODELID_200_EU;
                break;
            case OnMove200.ONMOVE_MODELNAME_200_CN:
                realModel = OnMove200.ONMOVE_MODELID_200_CN;
                break;
            case OnMove200.ONMOVE_MODELNAME_200_TW:
                realModel = OnMove200.ONMOVE_MODELID_200_TW;
                break;
            case OnMove200.ONMOVE_MODELNAME_500_EU:
                realModel = OnMove200.ONMOVE_MODELID_500_EU;
                break;
            case OnMove200.ONMOVE_MODELNAME_500_CN:
                realModel = OnMove200.ONMOVE_MODELID_500_CN;
                break;
            case OnMove200.ONMOVE_MODELNAME_500_TW:
                realModel = OnMove200.ONMOVE_MODELID_500_TW;
                break;
            case OnMove200.ONMOVE_MODELNAME_220_EU:
                realModel = OnMove200.ONMOVE_MODELID_220_EU;
                break;
            case OnMove200.ONMOVE_MODELNAME_220_CN:
                realModel = OnMove200.ONMOVE_MODELID_220_CN;
                break;
            case OnMove200.ONMOVE_MODELNAME_220_TW:
                realModel = OnMove200.ONMOVE_MODELID_220_TW;
                break;
            default:
                break;
        }

        return realModel;
    }

    /**
     * Returns "1" or "0" as a String, not a boolean. The model is tested by prefix against "500",
     * "501" and "502", so "500" and "5021" both give "1", while "50", "", or null give "0".
     */
    public String isModelSupportingElevation() {
        boolean isSupportingElevation = false;
        // Guards null and empty models so startsWith is never called on null.
        if (getModel() != null && !getModel().equals("")) {
            if (getModel().startsWith(Integer.toString(OnMove200.ONMOVE_MODELNAME_500_EU))
                    || getModel().startsWith(Integer.toString(OnMove200.ONMOVE_MODELNAME_500_TW))
                    || getModel().startsWith(Integer.toString(OnMove200.ONMOVE_MODELNAME_500_CN))) {
                isSupportingElevation = true;

            }
        }
        Log.d(GDeviceInfo.class.getSimpleName(),
                "IsModelSupportingElevation: " + (isSupportingElevation ? 1 : 0) + "OnModel: " + (
                        getModel() != null ? getModel() : "null"));
        return String.valueOf((isSupportingElevation ? 1 : 0));
    }

}
