package com.pririlio.onconnect.apiexternal.models;

/**
 * What the Strava token exchange needs: the app's client id and secret and the user's
 * authorization code. A client id of 0 means unset.
 */
public class StravaAuthData {

    /*    ATTRIBUTES    */
    private int clientId;
    /**
     * The secret and the code stay null until they are set.
     */
    private String clientSecret;
    private String code;

    /*    GETTERS AND SETTERS    */
    public int getClientId() {
        // Returns 0 until setClientId is called, since an int field defaults to 0, and 0 is the
        // unset value.
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
