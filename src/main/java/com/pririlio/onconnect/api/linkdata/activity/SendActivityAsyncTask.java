/*
 * Uploads one activity document to the LinkData import endpoint and reports the result through
 * ISendActivityListener. doInBackground optionally logs the activity file line by line when DEBUG
 * is on, then POSTs mActivityXmlFile as a UTF-8 string body with the user's request key and API
 * key, returns the response body, and shuts the connection manager down. onPostExecute looks for
 * STATUSCODE in that body. It calls onRequestSuccess on "200", or onRequestError with a mapped
 * code and a fixed English detail. Any exception, including a null body, is reported as
 * ERROR_OTHER.
 */
package com.pririlio.onconnect.api.linkdata.activity;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.linkdata.WsConst;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SendActivityAsyncTask extends AsyncTask<Void, String, String> {

    private final static boolean DEBUG = BLE_Const.DEBUG;
    private static final String TAG = SendActivityAsyncTask.class.getSimpleName();

    private GUser mUser = null;
    private String mUrl = null;
    private ISendActivityListener mListener = null;
    /**
     * The same string is opened as a file path by the DEBUG log block and sent unchanged as the
     * POST body.
     */
    private String mActivityXmlFile;

    public SendActivityAsyncTask(GUser user, String activityXmlFile, ISendActivityListener listener) {
        mUser = user;
        mListener = listener;
        this.mActivityXmlFile = activityXmlFile;

        // The endpoint is fixed and does not depend on the user; the user is identified only by
        // the request key header.
        mUrl = OnConnectAPI.getConfig().getLinkDataURL() + "activity/import.xml";

        // Logs the user through its toString() together with the URL, whatever the DEBUG setting.
        Log.d(TAG, "LOG : send activity to link data " +
                "async task : \n user = " + user 
                + "\n xmlFile = " + activityXmlFile
                + "\n url = " + mUrl
                + "\n");

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        if (DEBUG) Log.d("Requesting Webservice... URL = " + mUrl);
        HttpPost request = new HttpPost(mUrl);

        HttpClient httpClient = new DefaultHttpClient();

        HttpResponse response = null;

        try {
            if (DEBUG) {
                BufferedReader bufferedReader = null;
                FileReader input_file = null;

                try {
                    input_file = new FileReader(mActivityXmlFile);

                    bufferedReader = new BufferedReader(input_file);

                    String line;

                    // readLine() returns null at end of file, and that final null is also passed
                    // to Log.d before the loop stops.
                    do {
                        line = bufferedReader.readLine();
                        Log.d(TAG, line);
                    } while (line != null);
                } catch (Exception e) {}
                finally {
                    if (input_file != null) {
                        // An IOException from close() is caught by the outer IOException handler,
                        // which skips the upload and returns null.
                        input_file.close();
                    }
                }
            }
            String apiKey = OnConnectAPI.getConfig().getApiKey();
            // A null mUser throws a NullPointerException that these catches do not handle,
            // although the finally block still shuts the client down.
            request.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
            request.setHeader("x-api-key", apiKey);
            // The body is the text of mActivityXmlFile itself, encoded as UTF-8.
            StringEntity myEntity = new StringEntity(mActivityXmlFile, "UTF-8");

            request.setEntity(myEntity);

            response = httpClient.execute(request);
            if (response != null) {
                // The response body is read into a String before the finally block runs, so
                // shutting down the connection manager cannot cut it off.
                return EntityUtils.toString(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the new client's connections are released after each
            // execution, including failed ones.
            httpClient.getConnectionManager().shutdown();
        }

        // A null return leads onPostExecute to throw on new StringReader(null) and report
        // ERROR_OTHER.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (DEBUG) Log.d(result);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(result));

            int eventType = xpp.getEventType();

            // Every STATUSCODE element in the response produces its own callback.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:

                    // statuscode
                    if (xpp.getName().equals("STATUSCODE")) {

                        if (xpp.next() == XmlPullParser.TEXT) {

                            if (xpp.getText().equals("200")) {
                                if (mListener != null) {
                                    mListener.onRequestSuccess();
                                }
                            } else {
                                int error = -1;
                                // A code not listed below gives error -1 with a null detail. The
                                // other tasks pass the raw status text in this case.
                                String detail = null;
                                if (xpp.getText().equals("400")) {
                                    error = WsConst.ERROR_BAD_REQUEST;
                                    detail = "bad request --> look log for more details";
                                } else if (xpp.getText().equals("401")) {
                                    error = WsConst.ERROR_UNAUTHORIZED_ACCESS;
                                    detail = "unauthorizedaccess --> request key has expired";
                                } else if (xpp.getText().equals("500")) {
                                    error = WsConst.ERROR_INTERNAL_SERVER;
                                    detail = "internal server error";
                                } else if (xpp.getText().equals("503")) {
                                    error = WsConst.ERROR_SERVICE_UNAVAILABLE;
                                    detail = "service unvailable";
                                }

                                if (mListener != null) {
                                    mListener.onRequestError(error, detail);
                                }
                            }
                        }
                    }
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {
            
            // Also reached when the listener itself throws inside the loop, so one response can
            // produce both callbacks.
            if (mListener != null) {
                mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
            }
        }
    }

    /**
     * On Sent Activity Listener
     */
    public interface ISendActivityListener {
        void onRequestSuccess();

        void onRequestError(int code, String detail);
    }

}
