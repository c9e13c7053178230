/*
 * Updates a user measure on the LinkData web service with a form-encoded PUT and reports the
 * result to a listener. The constructor fixes the URL from the configured base and the user's
 * ldid, with no query string. doInBackground sends ldid, unitid and value in the body with the
 * request key and API key headers, and returns the raw body or null. onPostExecute runs on the
 * main thread and turns the XML STATUSCODE into a success or error callback.
 */
package com.pririlio.onconnect.api.linkdata.measures;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.linkdata.WsConst;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PutUserMeasuresAsyncTask extends AsyncTask<Void, String, String> {

  private static final boolean DEBUG = BLE_Const.DEBUG;

  private GUser mUser = null;
  private String mUrl = null;
  private String unitid = null;
  private String value = null;

  /**
   * Null is allowed; each callback is guarded, so the PUT still goes out without one.
   */
  private IPutUserMeasuresListener mListener = null;

  public interface IPutUserMeasuresListener {
    public void onRequestSuccess();

    public void onRequestError(int id, String msg);
  }

  /**
   * Unlike the POST task there is no date; the target measure is named only by the form fields
   * sent later.
   */
  public PutUserMeasuresAsyncTask(String unitid, String value, GUser user, IPutUserMeasuresListener listener) {
    mUser = user;
    mListener = listener;
    this.unitid = unitid;
    this.value = value;
    String sUrl = OnConnectAPI.getConfig().getLinkDataURL();
    String ldid = user.getLdid();
    mUrl = sUrl + "users/" + ldid + "/measures.xml";
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(Void... params) {
    // Null here after a thrown request makes onPostExecute's StringReader fail, which surfaces as
    // ERROR_OTHER.
    String responseString = null;
    if (DEBUG)
      Log.d("PUT Requesting Webservice... URL = " + mUrl);
    HttpPut httpPut = new HttpPut(mUrl);
    HttpClient httpclient = new DefaultHttpClient();
    try {
      // -- HTTP header
      httpPut.setHeader("x-linkdata-requestkey", this.mUser.getRequestKey());
      httpPut.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());
      // Add your data
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
      // The ldid is sent in the body as well as in the URL path set by the constructor.
      nameValuePairs.add(new BasicNameValuePair("ldid", mUser.getLdid()));
      nameValuePairs.add(new BasicNameValuePair("unitid", unitid));
      nameValuePairs.add(new BasicNameValuePair("value", value));
      httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      HttpResponse response = httpclient.execute(httpPut);
      if (response != null) {
        responseString = EntityUtils.toString(response.getEntity());
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return responseString;
  }

  @Override
  protected void onPostExecute(String responseString) {
    if (DEBUG)
      Log.d(responseString);
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(responseString));
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          // Only a STATUSCODE whose next event is text triggers a callback, one per such element;
          // with no STATUSCODE element, or an empty one, the listener hears nothing.
          if (xpp.getName().equals("STATUSCODE")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT) {
              if (xpp.getText().equals("200")) {
                if (mListener != null)
                  mListener.onRequestSuccess();
              } else {
                // Text is compared exactly, so " 200" or "404" lands here; unmapped codes keep -1
                // and pass the raw text, e.g. onRequestError(-1, "404").
                int code = -1;
                if (xpp.getText().equals("400"))
                  code = WsConst.ERROR_BAD_REQUEST;
                else if (xpp.getText().equals("401"))
                  code = WsConst.ERROR_UNAUTHORIZED_ACCESS;
                else if (xpp.getText().equals("500"))
                  code = WsConst.ERROR_INTERNAL_SERVER;
                else if (xpp.getText().equals("503"))
                  code = WsConst.ERROR_SERVICE_UNAVAILABLE;
                if (mListener != null)
                  mListener.onRequestError(code, xpp.getText());
              }
            }
          }
        }
        eventType = xpp.next();
      }
    } catch (Exception e) {
      // Parse errors and a null body both end here as ERROR_OTHER with a fixed message.
      if (mListener != null)
        mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
    }
  }

  /**
   * Scans for TOKEN elements and keeps the text of the last one found; on any exception it prints
   * the trace and returns what it had, possibly null.
   */
  private String parseXml(String responseString) {
    String token = null;
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(responseString));
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          if (xpp.getName().equals("TOKEN")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT)
              token = xpp.getText();
          }
        }
        eventType = xpp.next();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return token;
  }

}
