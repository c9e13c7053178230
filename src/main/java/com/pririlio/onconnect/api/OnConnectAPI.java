package com.pririlio.onconnect.api;

/**
 * Addresses and keys of the servers the app talks to. Every address is derived from one base
 * URL, the Java system property "onconnect.server" (ending in '/'), read when initConfig runs.
 */
public class OnConnectAPI {

    private static final String SERVER_PROPERTY = "onconnect.server";
    /**
     * Used when the property is not set.
     */
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";
    private static final String WSSE_USERNAME_PROPERTY = "onconnect.wsse.username";
    private static final String WSSE_SECRET_PROPERTY = "onconnect.wsse.secret";

    private static Config sConfig;

    /**
     * Builds the configuration for this run mode; called again on every start.
     */
    public static void initConfig(int mode) {
        // Each call replaces the previous config and reads the properties again at that moment.
        // Unset credentials become "", which leaves enabledWXSSE false.
        sConfig = new Config(mode, System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER),
                System.getProperty(WSSE_USERNAME_PROPERTY, ""),
                System.getProperty(WSSE_SECRET_PROPERTY, ""));
    }

    /**
     * @throws IllegalArgumentException when initConfig has not run yet
     */
    public static Config getConfig() {
        // Every getter of the config depends on initConfig having run first.
        if (sConfig == null) {
            throw new IllegalArgumentException("OnConnectAPI.initConfig has not been called");
        }
        return sConfig;
    }

    /**
     * Server addresses, the API key sent to the LinkData service and the WSSE credentials of
     * the web pages.
     */
    public static class Config {

        private static final String API_KEY = "onconnect-android";

        private final int mMode;
        private final String mBaseUrl;
        private final String mUsername;
        private final String mSecret;

        private Config(int mode, String baseUrl, String username, String secret) {
            mMode = mode;
            mBaseUrl = baseUrl;
            mUsername = username;
            mSecret = secret;
        }

        /**
         * LinkData web service; ends in '/', the call path is appended.
         */
        public String getLinkDataURL() {
            // Plain concatenation, as for every address below: the base URL must end in '/' or the
            // path runs into its last segment.
            return mBaseUrl + "linkdata/";
        }

        /**
         * Value of the x-api-key header of the LinkData calls.
         */
        public String getApiKey() {
            return API_KEY;
        }

        /**
         * Account server; ends in '/', "api/me?access_token=..." is appended.
         */
        public String getPririlioAccountURL() {
            return mBaseUrl + "account/";
        }

        public String getAccessTokenURL() {
            return mBaseUrl + "account/login";
        }

        public String getCreateAccountURL() {
            return mBaseUrl + "account/register";
        }

        public String getMyPririlioAccountURL() {
            return mBaseUrl + "account/profile";
        }

        /**
         * Already holds a query string: callers append "&access_token=...".
         */
        public String getPririlioStatsURL(String ldid) {
            // ldid is inserted exactly as given.
            return mBaseUrl + "web/stats?ldid=" + ldid;
        }

        /**
         * Already holds a query string: callers append "&access_token=...".
         */
        public String getPririlioCommunityURL(String ldid) {
            return mBaseUrl + "web/community?ldid=" + ldid;
        }

        /**
         * Already holds a query string: callers append "&access_token=...".
         */
        public String getPririlioMyBodyURL(String ldid) {
            return mBaseUrl + "web/mybody?ldid=" + ldid;
        }

        public String getPririlioRateOS700() {
            return mBaseUrl + "web/rate";
        }

        public String getPririlioDiscoverScale() {
            return mBaseUrl + "web/discover";
        }

        public String getPririlioSupport() {
            return mBaseUrl + "web/support";
        }

        /**
         * Strava's OAuth pages and API; ends in '/'.
         */
        public String getStravaURL() {
            return mBaseUrl + "strava/";
        }

        /**
         * GPS fast-fix (EPO) file written to the watch.
         */
        public String getEpoUrl() {
            return mBaseUrl + "epo/fastfix.bin";
        }

        public String getUsername() {
            return mUsername;
        }

        public String getSecret() {
            return mSecret;
        }

        /**
         * True when WSSE credentials are set: the web views then send an X-WSSE header.
         */
        public boolean enabledWXSSE() {
            // Only the username is checked: a username with an empty secret still turns WSSE on.
            return !mUsername.isEmpty();
        }
    }
}
