// Stand-in for the stravazpot Strava client, which no registry serves: sends the HTTP requests of
// every API class to the address its configuration gives.
package com.sweetzpot.stravazpot.common.api;

import android.util.Log;

import com.sweetzpot.stravazpot.common.api.exception.StravaAPIException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the API classes. Requests block, so they are made off the main thread.
 */
public abstract class StravaAPI {

    private static final String TAG = "StravaAPI";

    private final Config mConfig;

    protected StravaAPI(Config config) {
        mConfig = config;
    }

    /**
     * Turns the JSON answer into the result.
     */
    protected interface Parser<T> {

        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Sends one request and parses its JSON answer.
     *
     * @param path relative to the configured address, e.g. "api/v3/athlete"
     * @param body null to send none
     * @throws StravaAPIException on a status outside 2xx, a network failure or an answer that
     *         does not parse
     */
    protected <T> T request(String method, String path, String contentType, byte[] body, Parser<T> parser) {
        String url = mConfig.mBaseUrl + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            String authorization = mConfig.getAuthorization();
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = "";
            if (in != null) {
                try (InputStream stream = in) {
                    answer = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            connection.disconnect();
            if (mConfig.mDebug) Log.d(TAG, method + " " + url + " -> " + status + " " + answer);

            if (status / 100 != 2) {
                throw new StravaAPIException(method + " " + url + " failed with HTTP " + status + ": " + answer, null);
            }
            return parser.parse(new JSONObject(answer));
        } catch (IOException | JSONException e) {
            throw new StravaAPIException(method + " " + url + " failed: " + e, e);
        }
    }
}
