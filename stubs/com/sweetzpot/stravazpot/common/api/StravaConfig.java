// Stand-in for the stravazpot Strava client, which no registry serves: configuration of the calls
// made on behalf of an athlete.
package com.sweetzpot.stravazpot.common.api;

public class StravaConfig extends Config {

    private final String mToken;

    private StravaConfig(String token, boolean debug) {
        super(debug);
        mToken = token;
    }

    /**
     * The token is sent as the whole Authorization header value, so it is given in its
     * Token.toString() form, "Bearer ...".
     */
    public static Builder withToken(String token) {
        return new Builder(token);
    }

    @Override
    String getAuthorization() {
        return mToken;
    }

    public static class Builder {

        private final String mToken;
        private boolean mDebug;

        private Builder(String token) {
            mToken = token;
        }

        /**
         * Logs each request and its answer.
         */
        public Builder debug() {
            mDebug = true;
            return this;
        }

        public StravaConfig build() {
            return new StravaConfig(mToken, mDebug);
        }
    }
}
