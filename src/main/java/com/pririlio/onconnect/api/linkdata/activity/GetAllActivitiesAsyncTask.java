/*
 * Downloads the user's activity list from the LinkData web service and turns it into Activity
 * objects for IGetAllActivitiesListener. The constructor builds a URL from the user's ldid and the
 * sport id filter in WsConst. doInBackground makes an authenticated GET and returns the body.
 * onPostExecute checks STATUSCODE and, on "200", calls parseXml on the same body. parseXml keeps
 * one current Activity, fills it from child tags, adds it to the list at each closing ACTIVITY
 * tag, and stops once NUMBER_ACTIVITY_DISPLAY activities have been collected.
 */
package com.pririlio.onconnect.api.linkdata.activity;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.model.Activity;
import com.pririlio.onconnect.api.activity.model.Value;
import com.pririlio.onconnect.api.linkdata.WsConst;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetAllActivitiesAsyncTask extends AsyncTask<Void, String, String> {

    private final static boolean DEBUG                   = BLE_Const.DEBUG;
    /**
     * A public, non-final cap read by every parse. At 0, the size check after the first next()
     * already matches the empty list, so parsing stops at once and returns no activities.
     */
    public static int            NUMBER_ACTIVITY_DISPLAY = 30;

    private GUser                mUser                   = null;

    private String               mUrl                    = null;

    private IGetAllActivitiesListener mListener          = null;

    public GetAllActivitiesAsyncTask(GUser user, IGetAllActivitiesListener listener) {
        mUser = user;
        mListener = listener;
        // user must be non-null here, since getLdid() is called in the constructor, before any
        // exception handling.
        mUrl = OnConnectAPI.getConfig().getLinkDataURL() + "users/" + user.getLdid()
                + "/activities.xml?sportid=" + WsConst.myPririlioSportIds;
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
            // A null mUser throws a NullPointerException on the background thread that these
            // catches do not handle.
            request.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
            request.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());

            response = httpClient.execute(request);
            if (response != null) {
                // The body is returned whatever the HTTP status is, and the XML STATUSCODE decides
                // the outcome.
                return EntityUtils.toString(response.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null return makes onPostExecute fail on new StringReader(null) and report ERROR_OTHER.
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

            // The full document is scanned, so every STATUSCODE element produces its own callback.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // statuscode
                    if (xpp.getName().equals("STATUSCODE")) {

                        if (xpp.next() == XmlPullParser.TEXT) {

                            if (xpp.getText().equals("200")) {
                                if (mListener != null) {
                                    // parseXml reads the whole body again from its start with a
                                    // fresh parser.
                                    mListener.onRequestSuccess(parseXml(result));
                                }
                            } else {
                                // Codes other than 400, 401, 500 and 503 give -1, with the status
                                // text as the detail.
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
            // A null body, bad XML, a RuntimeException from parseXml, or an exception from the
            // listener all end here.
            if (mListener != null) {
                mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
            }
        }
    }

    /**
     * Parse a Xml file to get an Activity Array
     * not all the information of the file are retrieved, just the useful information:
     *  - id
     *  - sport id
     *  - start date
     *  - distance
     *  - calories
     *  - duration
     *  - average
     *  - label
     * @param xml the xml file to parse
     * @return a list of Activity parse from the xml file
     */
    private List<Activity> parseXml(String xml) {
        List<Activity> activities = new ArrayList<Activity>();
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            // Shared across loop passes: child tags write into whichever Activity the most recent
            // ACTIVITY start tag created. A child tag seen before any ACTIVITY throws a
            // NullPointerException.
            Activity activity = null;
            int eventType = xpp.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (xpp.getName().equals("ACTIVITY")) {
                        activity = new Activity();
                    } else if (xpp.getName().equals("ID")) {
                        // Each field reader calls next() to step onto the text event, and the
                        // loop's next() then continues after it.
                        if (xpp.next() == XmlPullParser.TEXT) {
                            activity.setId(xpp.getText());
                        }
                    } else if (xpp.getName().equals("SPORTID")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            // A non-numeric SPORTID throws, and the listener gets error 5.
                            activity.setSportid(Integer.parseInt(xpp.getText()));
                        }
                    } else if (xpp.getName().equals("STARTDATE")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            activity.setStartdate(xpp.getText());
                        }
                    } else if (xpp.getName().equals("VALUE")) {
                        // A VALUE element without an id attribute gives null, and the equals call
                        // below then throws, which fails the whole parse.
                        String elementID = xpp.getAttributeValue(null, "id");
                        Value value = new Value();
                        // The attribute is compared with each enum constant's toString(). An id
                        // matching none of the four leaves setId uncalled on the new Value.
                        if (elementID.equals(Value.Id.DISTANCE.toString())) {
                            value.setId(Value.Id.DISTANCE);
                        } else if (elementID.equals(Value.Id.CAL.toString())) {
                            value.setId(Value.Id.CAL);
                        } else if (elementID.equals(Value.Id.TIME.toString())) {
                            value.setId(Value.Id.TIME);
                        } else if (elementID.equals(Value.Id.AVG.toString())) {
                            value.setId(Value.Id.AVG);
                        } 
                        if (xpp.next() == XmlPullParser.TEXT) {
                            value.setValue(xpp.getText());

                            // Zeros are skipped by exact string comparison, so "0" is dropped but
                            // "0.0" or "00" is stored.
                            if (!value.getValue().equals("0")) {
                                activity.getDatasummary().setValue(value);
                            }
                        }
                    } else if (xpp.getName().equals("LIBELLE")) {
                        if (xpp.next() == XmlPullParser.TEXT) {
                            activity.setLibelle(xpp.getText());

                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The activity is added only when its closing tag is reached, so an ACTIVITY
                    // that is never closed is not returned.
                    if (xpp.getName().equals("ACTIVITY")) {
                        if (activity != null) {
                            activities.add(activity);
                        }
                    }
                }
                eventType = xpp.next();
                // The cap is checked after next(). For example, with a cap of 30, the 30th closing
                // ACTIVITY tag adds the item, and the next pass sets END_DOCUMENT so the loop
                // exits and the rest of the document is ignored.
                if (activities.size() == NUMBER_ACTIVITY_DISPLAY) {
                    eventType = XmlPullParser.END_DOCUMENT;
                }
            }
        } catch (Exception e) {
            // Goes up to onPostExecute, which reports error 5 instead of a truncated list.
            throw new RuntimeException(e);
        }
        return activities;
    }

    /**
     * On Get All Activities listener
     */
    public interface IGetAllActivitiesListener {
        /**
         * Invoked when the request succeed
         */
        void onRequestSuccess(List<Activity> activities);

        /**
         * invoked when the request failed
         */
        void onRequestError(int error, String message);
    }

}
