package com.pririlio.onconnect.api;

/**
 * One profile slot of the scale. The username is the name the scale stores for the slot; ""
 * means the slot is free.
 */
public class GProfil {

    /**
     * A new slot starts free, with an empty name.
     */
    private String mUsername = "";

    public GProfil() {
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
