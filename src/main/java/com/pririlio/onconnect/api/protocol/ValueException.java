package com.pririlio.onconnect.api.protocol;

/**
 * A range error for a decoded value; callers log the raw frame for it in addition to the message,
 * then apply the usual retry handling.
 */
public class ValueException extends ProtocoleException {

    private static final long serialVersionUID = 8283517084723051371L;
    /**
     * ValueException constructor
     * @param aValueName Value name
     * @param aValue Incorrect value
     * @param aMinRange Minimum range
     * @param aMaxRange Maximum range
     * @param aData data on wicht the error occurs
     */
    public ValueException(String aValueName, long aValue, long aMinRange, long aMaxRange, byte[] aData) {
        // The message gives value, name and bounds. Example: a value of 300 with range 0 to 250
        // reads "300 is wrong value for : HR(must be between 0 and 250)".
        super(aValue + " is wrong value for : " + aValueName + "(must be between " + aMinRange + " and " + aMaxRange + ")", aData);
    }
    /**
     * ValueException constructor
     * @param aValueName Value name
     * @param aValue Incorrect value
     * @param aMinRange Minimum range
     * @param aMaxRange Maximum range
     * @param aData data on wicht the error occurs
     */
    public ValueException(String aValueName, long aValue, int aMinRange, int aMaxRange, byte[] aData) {
        // An int-range overload, so int bounds can be passed without widening.
        super(aValue + " is wrong value for : " + aValueName + "(must be between " + aMinRange + " and " + aMaxRange + ")", aData);
    }

}
