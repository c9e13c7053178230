// Stand-in for the stravazpot Strava client, which no registry serves: the app's client id and
// secret.
package com.sweetzpot.stravazpot.authenticaton.model;

public class AppCredentials {

    private final int mClientID;
    private final String mClientSecret;

    private AppCredentials(int clientID, String clientSecret) {
        mClientID = clientID;
        mClientSecret = clientSecret;
    }

    public static AppCredentials with(int clientID, String clientSecret) {
        return new AppCredentials(clientID, clientSecret);
    }

    public int getClientID() {
        return mClientID;
    }

    public String getClientSecret() {
        return mClientSecret;
    }
}
