package com.pririlio.onconnect.api.utils;

import android.content.Context;

import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the account web service.
 */
public class WebServiceUtils {

    /**
     * Reads the user of this access token from the account server in the background; the
     * listener gets the answer on the UI thread.
     */
    public static void getUserInformation(Context context, String accessToken,
                                          AuthentificationAsyncTask.IAuthentListener listener) {
        // execute() returns at once, so this method gives no answer itself; the result arrives
        // only through the listener once the task ends.
        new AuthentificationAsyncTask(accessToken, listener).execute();
    }

    /**
     * The response body read as a JSON object.
     *
     * @throws IOException when the body cannot be read or is not a JSON object
     */
    public static JSONObject convertResponseToJSON(HttpResponse response) throws IOException {
        // The charset here applies only when the response's Content-Type names none, so such a
        // body is still read as UTF-8 rather than as ISO-8859-1.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // Callers catch one checked exception, whether the body could not be read or could not
            // be parsed.
            throw new IOException("Response is not a JSON object", e);
        }
    }
}
