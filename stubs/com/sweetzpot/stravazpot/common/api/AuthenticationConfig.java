// Stand-in for the stravazpot Strava client, which no registry serves: configuration of the
// token exchange, which sends no Authorization header.
package com.sweetzpot.stravazpot.common.api;

public class AuthenticationConfig extends Config {

    private AuthenticationConfig(boolean debug) {
        super(debug);
    }

    public static Builder create() {
        return new Builder();
    }

    @Override
    String getAuthorization() {
        return null;
    }

    public static class Builder {

        private boolean mDebug;

        /**
         * Logs each request and its answer.
         */
        public Builder debug() {
            mDebug = true;
            return this;
        }

        public AuthenticationConfig build() {
            return new AuthenticationConfig(mDebug);
        }
    }
}
