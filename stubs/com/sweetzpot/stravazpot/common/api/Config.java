// Stand-in for the stravazpot Strava client, which no registry serves: what every configuration
// gives, the server address and the debug switch.
package com.sweetzpot.stravazpot.common.api;

/**
 * The server address is read when the configuration is built: the Java system property
 * "onconnect.server" (default "http://127.0.0.1:8080/") followed by "strava/".
 */
public abstract class Config {

    final String mBaseUrl = System.getProperty("onconnect.server", "http://127.0.0.1:8080/") + "strava/";
    final boolean mDebug;

    Config(boolean debug) {
        mDebug = debug;
    }

    /**
     * The Authorization header value, or null to send none.
     */
    abstract String getAuthorization();
}
