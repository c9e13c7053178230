/*
 * Deletes one activity on the LinkData web service and reports the outcome through
 * IDeleteActivityListener. The constructor builds the activity's summary URL. doInBackground sends
 * an HTTP DELETE with the user's request key and the configured API key, and returns the raw
 * response body, or null. onPostExecute runs on the UI thread and scans that body for STATUSCODE
 * elements, turning each one into a success or error callback. A missing body or unreadable XML
 * ends in ERROR_OTHER.
 */
package com.pririlio.onconnect.api.linkdata.activity;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.linkdata.WsConst;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeleteActivityAsyncTask extends AsyncTask<Void, String, String> {

    private final static boolean    DEBUG = BLE_Const.DEBUG;

    private GUser                   mUser = null;

    private String                  mUrl  = null;

    private IDeleteActivityListener mListener = null;

    /**
     * The activityId is joined into the path as given, and the base URL is read from the config at
     * construction time, not at execution time.
     */
    public DeleteActivityAsyncTask(String activityId, GUser user, IDeleteActivityListener listener) {
        mUser = user;
        mListener = listener;
        mUrl = OnConnectAPI.getConfig().getLinkDataURL() + "activity/" + activityId + "/summary.xml";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        if (DEBUG) Log.d("Requesting Webservice... URL = " + mUrl);

        // A new HttpClient is made for each execution, and no connection state is shared between
        // tasks.
        HttpDelete request = new HttpDelete(mUrl);

        HttpClient httpClient = new DefaultHttpClient();

        HttpResponse response = null;

        try {
            // mUser must be non-null: a NullPointerException here is not caught by either catch
            // below.
            request.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
            request.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());

            // The body is returned whatever the HTTP status is, because the outcome is decided by
            // the STATUSCODE element inside the XML.
            response = httpClient.execute(request);
            if (response != null) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null result makes new StringReader(null) throw in onPostExecute, so a network failure
        // reaches the listener as ERROR_OTHER.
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

            // The whole document is walked, so each STATUSCODE element fires its own callback, not
            // just the first one.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // statuscode
                    if (xpp.getName().equals("STATUSCODE")) {

                        // next() moves the parser onto the element's text, and the loop's own
                        // next() then carries on from there.
                        if (xpp.next() == XmlPullParser.TEXT) {

                            if (xpp.getText().equals("200")) {
                                if (mListener != null) {
                                    mListener.onRequestSuccess();
                                }
                            } else {
                                // A code that is not listed keeps -1, so "404" is reported as code
                                // -1 with detail "404".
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
            
            // This also catches exceptions thrown by the listener inside the loop, so a failing
            // onRequestSuccess is followed by an onRequestError call.
            if (mListener != null) {
                mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
            }
        }
    }

    /**
     * On Delete Activity Listener
     */
    public interface IDeleteActivityListener {
        void onRequestSuccess();

        void onRequestError(int code, String detail);
    }

}
