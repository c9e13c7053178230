/*
 * Plain holder for one scale reading: a date, two measurement strings, a flag, a user id and seven
 * float body values. Nothing is checked or derived. Each setter stores its argument as given, and
 * each getter returns the stored value. Accessor names keep the field's m prefix, as in getmWeight
 * and ismNormalMeasurementData. A fresh instance has a null date, empty strings, a false flag and
 * zero for every number.
 */
package com.pririlio.onconnect.api.activity.model;

import java.util.Date;

public class Weight  {

    /**
     * Stays null until setDate is called, so readers must handle a missing date.
     */
    private Date date ;
    /**
     * Starts as an empty string rather than null, so the getter returns "" until a value is set;
     * the setter can still store null.
     */
    private String weightScaleMeasurement = "";
    private String weightScaleAppendMeasurement = "";
    private boolean mNormalMeasurementData = false;

    private int mUserId;
    private float mWeight;
    private float mBasalMetabolism;
    private float mBodyFatRatio;
    private float mBodyWaterRatio;
    private float mVisceralFatLevel;
    private float mMuscleMassRatio;
    private float mBoneDensity;


    /**
     * Sets nothing beyond the field initialisers above.
     */
    public Weight() {
    }


    public Date getDate() {
        return date;
    }

    /**
     * Stores the caller's Date object; Date is mutable, so later changes to that object also show
     * here.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getWeightScaleMeasurement() {
        return weightScaleMeasurement;
    }

    public void setWeightScaleMeasurement(String weightScaleMeasurement) {
        this.weightScaleMeasurement = weightScaleMeasurement;
    }

    public String getWeightScaleAppendMeasurement() {
        return weightScaleAppendMeasurement;
    }

    public void setWeightScaleAppendMeasurement(String weightScaleAppendMeasurement) {
        this.weightScaleAppendMeasurement = weightScaleAppendMeasurement;
    }

    public int getmUserId() {
        return mUserId;
    }

    public void setmUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    public float getmWeight() {
        return mWeight;
    }

    /**
     * Accepts any float, including negative values or NaN; no unit or range is enforced.
     */
    public void setmWeight(float mWeight) {
        this.mWeight = mWeight;
    }

    public float getmBasalMetabolism() {
        return mBasalMetabolism;
    }

    public void setmBasalMetabolism(float mBasalMetabolism) {
        this.mBasalMetabolism = mBasalMetabolism;
    }

    public float getmBodyFatRatio() {
        return mBodyFatRatio;
    }

    public void setmBodyFatRatio(float mBodyFatRatio) {
        this.mBodyFatRatio = mBodyFatRatio;
    }

    public float getmBodyWaterRatio() {
        return mBodyWaterRatio;
    }

    public void setmBodyWaterRatio(float mBodyWaterRatio) {
        this.mBodyWaterRatio = mBodyWaterRatio;
    }

    public float getmVisceralFatLevel() {
        return mVisceralFatLevel;
    }

    public void setmVisceralFatLevel(float mVisceralFatLevel) {
        this.mVisceralFatLevel = mVisceralFatLevel;
    }

    public float getmMuscleMassRatio() {
        return mMuscleMassRatio;
    }

    public void setmMuscleMassRatio(float mMuscleMassRatio) {
        this.mMuscleMassRatio = mMuscleMassRatio;
    }

    public float getmBoneDensity() {
        return mBoneDensity;
    }

    public void setmBoneDensity(float mBoneDensity) {
        this.mBoneDensity = mBoneDensity;
    }

    public boolean ismNormalMeasurementData() {
        return mNormalMeasurementData;
    }

    /**
     * Only stored and returned; no other member of this class reads the flag.
     */
    public void setmNormalMeasurementData(boolean mNormalMeasurementData) {
        this.mNormalMeasurementData = mNormalMeasurementData;
    }
}
