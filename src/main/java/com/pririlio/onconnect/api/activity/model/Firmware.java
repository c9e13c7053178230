package com.pririlio.onconnect.api.activity.model;

/**
 * One reference firmware of the server: its id, the model it is for, its version and whether
 * it is the latest one for that model.
 */
public class Firmware {

    /**
     * Id, model and version are kept as the text the server sent; no version comparison is made
     * here.
     */
    private String mId;
    private String mModelId;
    private String mVersion;
    /**
     * False until set, so a firmware not marked by the server never counts as the latest.
     */
    private boolean mIsLastFirmware = false;

    public Firmware() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getModelId() {
        return mModelId;
    }

    public void setModelId(String modelId) {
        mModelId = modelId;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public boolean getIsLastFirmware() {
        return mIsLastFirmware;
    }

    public void setIsLastFirmware(boolean isLastFirmware) {
        mIsLastFirmware = isLastFirmware;
    }
}
