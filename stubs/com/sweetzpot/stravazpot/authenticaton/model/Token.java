// Stand-in for the stravazpot Strava client, which no registry serves: an access token.
package com.sweetzpot.stravazpot.authenticaton.model;

public class Token {

    private final String mValue;

    public Token(String value) {
        mValue = value;
    }

    /**
     * The Authorization header value, "Bearer " then the token.
     */
    @Override
    public String toString() {
        return "Bearer " + mValue;
    }
}
