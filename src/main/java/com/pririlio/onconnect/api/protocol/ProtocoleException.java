package com.pririlio.onconnect.api.protocol;

import com.pririlio.onconnect.api.utils.Utils;

/**
 * General protocol exception
 * 
 */
public class ProtocoleException extends Exception {

    private static final long serialVersionUID = 7863714632913889185L;

    /** Exception description.*/
    private String mMessage;
    /** Concerned data.*/
    private byte[] mData;

    /**
     * Default constructor
     * 
     * @param aMessage : Exception description
     * @param aData : Concerned data
     */
    public ProtocoleException(String aMessage, byte[] aData) {
        // The message is kept in a field and returned by getMessage, rather than passed to the
        // superclass.
        super();
        mMessage = aMessage;
        mData = aData;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    /**
     * Set exception description.
     * 
     * @param pMessage Exception description
     */
    public void setMessage(String pMessage) {
        mMessage = pMessage;
    }

    /**
     * Get concerned data.
     * 
     * @return Concerned data
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Set concerned data.
     * 
     * @param pData Concerned data
     */
    public void setData(byte[] pData) {
        mData = pData;
    }

    /**
     * Get the activity id
     * 
     * @return Activity id
     */
    public int getActivityId() {
        // An id is only read from a complete 20-byte frame, where the last byte holds it. Example:
        // a final byte of 0xFF gives 255 rather than -1, because the byte is read as unsigned.
        if(mData != null && mData.length==20) {
            return Utils.UByte(mData[19]);
        }
        // -1 marks "no id"; callers must check for a negative value before looking the activity
        // up.
        return -1;
    }

    @Override
    public String toString() {
        // Also used when the data is null, so the formatter is expected to cope with null.
        return "ProtocoleException :" + mMessage + " data : " + Utils.byteArrayToHexString(mData, true);
    }

}
