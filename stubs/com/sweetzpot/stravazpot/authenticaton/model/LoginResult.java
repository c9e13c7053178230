// Stand-in for the stravazpot Strava client, which no registry serves: the answer of the token
// exchange.
package com.sweetzpot.stravazpot.authenticaton.model;

public class LoginResult {

    private final Token mToken;

    public LoginResult(Token token) {
        mToken = token;
    }

    public Token getToken() {
        return mToken;
    }
}
