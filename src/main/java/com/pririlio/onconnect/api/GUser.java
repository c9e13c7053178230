/*
 * Holds one user's body profile and identity values so they can be passed between Android
 * components as a Parcelable. Values arrive either through the full constructor or through the
 * setters. The parcel constructor rebuilds an instance by reading the fields in the exact order
 * writeToParcel writes them. Each accessor pair reads or replaces one field with no checks, so any
 * range or null rule is left to the callers.
 */
package com.pririlio.onconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class GUser implements Parcelable {

    /**
     * Android uses this creator to rebuild instances, and arrays of them, when a parcel is read
     * back; it simply forwards to the protected parcel constructor.
     */
    public static final Creator<GUser> CREATOR = new Creator<GUser>() {
        @Override
        public GUser createFromParcel(Parcel in) {
            return new GUser(in);
        }

        @Override
        public GUser[] newArray(int size) {
            return new GUser[size];
        }
    };
    /**
     * Values meant for mGenderType; since an int field starts at 0, a user built with the empty
     * constructor has GENDER_UNKNOW until setGenderType is called.
     */
    public static final int GENDER_UNKNOW = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    /**
     * Free-text gender kept alongside the numeric mGenderType; nothing here keeps the two in step.
     */
    private String mGender;
    private int mGenderType;
    private Date mBirthday;
    private int mAge;
    private int mHeight;
    private int mWeight;
    // Max Heart Rate
    private int mHr_max;
    // Rest Heart Rate
    private int mHr_rest;
    private String mLdid;
    private String mRequestKey;
    private String mLastName;
    private String mFirstName;
    private String mEmail;
    private String mProfil;

    /**
     * broadcast id
     */
    private int mBroadcastId;

    public GUser() {
    }

    /**
     * Sets every field except mProfil and mBroadcastId, which stay null and 0. The parameter order
     * puts firstName before lastName, and mail fills mEmail.
     */
    public GUser(String gender, int genderType, Date birthday, int age, int height, int weight, int hr_max, int hr_rest, String ldid, String requestKey, String firstName, String lastName, String mail) {
        mGender = gender;
        mGenderType = genderType;
        mBirthday = birthday;
        mAge = age;
        mHeight = height;
        mWeight = weight;
        mHr_max = hr_max;
        mHr_rest = hr_rest;
        mLdid = ldid;
        mRequestKey = requestKey;
        mLastName = lastName;
        mFirstName = firstName;
        mEmail = mail;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public int getGenderType() {
        return mGenderType;
    }

    public void setGenderType(int mGenderType) {
        this.mGenderType = mGenderType;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public void setBirthday(Date mBirthday) {
        this.mBirthday = mBirthday;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int mWeight) {
        this.mWeight = mWeight;
    }

    public int getHr_max() {
        return mHr_max;
    }

    public void setHr_max(int mHr_max) {
        this.mHr_max = mHr_max;
    }

    public int getHr_rest() {
        return mHr_rest;
    }

    public void setHr_rest(int mHr_rest) {
        this.mHr_rest = mHr_rest;
    }

    public String getLdid() {
        return mLdid;
    }

    public void setLdid(String mLdid) {
        this.mLdid = mLdid;
    }

    public String getRequestKey() {
        return mRequestKey;
    }

    public void setRequestKey(String mRequestKey) {
        this.mRequestKey = mRequestKey;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getProfil() {
        return mProfil;
    }

    public void setProfil(String mProfil) {
        this.mProfil = mProfil;
    }

    public int getBroadcastId() {
        return mBroadcastId;
    }

    public void setBroadcastId(int mBroadcastId) {
        this.mBroadcastId = mBroadcastId;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int mAge) {
        this.mAge = mAge;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering, adding or removing a
     * field on one side without the other shifts every later read onto the wrong value.
     */
    protected GUser(Parcel in) {
        mGender = in.readString();
        mGenderType = in.readInt();
        // A birthday is sent as its epoch milliseconds, with -1 standing for no birthday, so a
        // null Date survives the round trip as null.
        long tmpMBirthday = in.readLong();
        mBirthday = tmpMBirthday != -1 ? new Date(tmpMBirthday) : null;
        mAge = in.readInt();
        mHeight = in.readInt();
        mWeight = in.readInt();
        mHr_max = in.readInt();
        mHr_rest = in.readInt();
        mLdid = in.readString();
        mRequestKey = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mEmail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGender);
        dest.writeInt(mGenderType);
        // Writes -1 when there is no birthday; the reader turns -1 back into null.
        dest.writeLong(mBirthday != null ? mBirthday.getTime() : -1L);
        dest.writeInt(mAge);
        dest.writeInt(mHeight);
        dest.writeInt(mWeight);
        dest.writeInt(mHr_max);
        dest.writeInt(mHr_rest);
        dest.writeString(mLdid);
        dest.writeString(mRequestKey);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEmail);
    }

    /**
     * Returns 0 since no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
