/*
 * Fetches one activity's summary from the LinkData web service and hands the parsed Activity to
 * IGetActivityListener. doInBackground issues an authenticated HTTP GET and returns the body text,
 * or null on a network error. onPostExecute reads the STATUSCODE element. On "200" it parses the
 * same body a second time with parseXml to build the Activity, and on other codes it maps the code
 * to a WsConst error. Any exception, including those rethrown by parseXml and a null body, becomes
 * ERROR_OTHER.
 */
package com.pririlio.onconnect.api.linkdata.activity;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.model.Activity;
import com.pririlio.onconnect.api.linkdata.WsConst;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetActivityAsyncTask extends AsyncTask<Void, String, String> {

    private static final String TAG   = "GetActivityAsyncTask";
    private static final boolean DEBUG = BLE_Const.DEBUG;

    private GUser                   mUser     = null;
    private String                  mUrl      = null;
    private IGetActivityListener    mListener = null;

    /**
     * Uses the same summary URL as the delete task, and the activityId is placed into the path
     * without encoding.
     */
    public GetActivityAsyncTask(String activityId, GUser user, IGetActivityListener listener) {
        mUser = user;
        mListener = listener;
        mUrl = OnConnectAPI.getConfig().getLinkDataURL() + "activity/" + activityId + "/summary.xml";
        // Unlike the line in doInBackground, this URL log is not guarded by DEBUG.
        Log.d(TAG, "LOG : GetActivityAsyncTask, url: " + mUrl);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        if (DEBUG) Log.d("Requesting Webservice... URL = " + mUrl);

        HttpGet request = new HttpGet(mUrl);

        HttpClient httpClient = new DefaultHttpClient();

        HttpResponse response = null;

        try {
            // A null mUser throws a NullPointerException that neither catch handles.
            request.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
            request.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());

            response = httpClient.execute(request);
            if (response != null) {
                // The body is returned for any HTTP status, and the STATUSCODE element in it
                // decides success.
                return EntityUtils.toString(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returning null here leads onPostExecute to fail on new StringReader(null) and report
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

            // Scanning goes on to the end of the document, so several STATUSCODE elements would
            // give several callbacks.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // statuscode
                    if (xpp.getName().equals("STATUSCODE")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            if (xpp.getText().equals("200")) {
                                if (mListener != null) {
                                    // parseXml restarts from the beginning of result with its own
                                    // parser, so it sees ACTIVITY elements wherever they sit
                                    // relative to STATUSCODE. It can pass null if the body has no
                                    // ACTIVITY element.
                                    mListener.onRequestSuccess(parseXml(result));

                                }
                            } else {
                                // An unmapped code stays -1, and the raw status text is passed as
                                // the detail.
                                int error = -1;
                                if (xpp.getText().equals("400")) {
                                    error = WsConst.ERROR_BAD_REQUEST;
                                } else if (xpp.getText().equals("401")) {
                                    error = WsConst.ERROR_UNAUTHORIZED_ACCESS;
                                } else if (xpp.getText().equals("500")) {
                                    error = WsConst.ERROR_INTERNAL_SERVER;
                                } else if (xpp.getText().equals("503")) {
                                    error = WsConst.ERROR_SERVICE_UNAVAILABLE;
                                }

                                if (mListener != null) {
                                    mListener.onRequestError(error, xpp.getText());
                                }
                            }
                        }
                    }
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {
            // This is reached on a null body, malformed XML, a RuntimeException from parseXml, or
            // an exception thrown by the listener itself.
            if (mListener != null) {
                mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
            }
        }
    }

    /**
     * Parse a Xml file to get an Activity model
     * 
     * @param xml
     *            the xml file to parse
     * @return the parsed Activity, or null if none was found
     */
    private Activity parseXml(String xml) {
        // Stays null until an ACTIVITY start tag is seen. Each later ACTIVITY tag replaces the
        // object, so only the last activity is returned, and only its share token is read.
        Activity activity = null;
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // No other field of the activity is filled here: the summary is reduced to its
                    // SHARE_TOKEN.
                    if (xpp.getName().equals("ACTIVITY")) {
                        activity = new Activity();
                    } else if (xpp.getName().equals("SHARE_TOKEN")) {
                        // A SHARE_TOKEN before any ACTIVITY tag hits a null activity; the
                        // exception goes up to onPostExecute, which reports error 5.
                        if (xpp.next() == XmlPullParser.TEXT) {
                            activity.setShareToken(xpp.getText());
                        }
                    }
                }
                // next() is called again after a SHARE_TOKEN text event, which moves past the text
                // already consumed.
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Parse errors go up to onPostExecute, which reports error 5 instead of a partial
            // activity.
            throw new RuntimeException(e);
        }
        return activity;
    }

    /**
     * On Get Activity Listener
     */
    public interface IGetActivityListener {
        /**
         * Invoked when an Activity is retrieved
         * 
         * @param activity
         */
        void onRequestSuccess(Activity activity);

        /**
         * Invoked on fail
         */
        void onRequestError(int code, String detail);
    }

}
