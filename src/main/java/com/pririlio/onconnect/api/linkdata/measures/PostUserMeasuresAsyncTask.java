/*
 * Sends one user measure (a unit id and a value) to the LinkData web service as a form-encoded
 * POST and reports the outcome to a listener. The constructor builds the URL from the configured
 * base, the user's ldid and the percent-encoded date. doInBackground runs the request off the main
 * thread and returns the raw body, or null when the request throws. onPostExecute gets that string
 * on the main thread and scans its XML for a STATUSCODE element, which it turns into a success or
 * error callback. The GUser gives both the path id and the request key header.
 */
package com.pririlio.onconnect.api.linkdata.measures;

import android.net.Uri;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PostUserMeasuresAsyncTask extends AsyncTask<Void, String, String> {

  private static final boolean DEBUG = BLE_Const.DEBUG;

  private GUser mUser = null;
  private String mUrl = null;
  private String unitid = null;
  private String value = null;
  private String date = null;

  /**
   * May be null; every callback site checks it first, so a task without a listener still sends the
   * measure and just drops the result.
   */
  private IPostUserMeasuresListener mListener = null;
  
  public interface IPostUserMeasuresListener {
    public void onRequestSuccess();
    public void onRequestError(int id, String msg);
  }
  
  /**
   * The base URL and ldid are read once here and frozen into mUrl, so user must be non-null and a
   * config change after construction does not reach this task.
   */
  public PostUserMeasuresAsyncTask(String unitid, String value, String date, GUser user,
      IPostUserMeasuresListener listener) {
    mUser = user;
    mListener = listener;
    this.unitid = unitid;
    this.value = value;
    this.date = date;
    String sUrl = OnConnectAPI.getConfig().getLinkDataURL();
    String ldid = user.getLdid();
    String params = "?date=" + Uri.encode(this.date);
    // The date is percent-encoded, so a date holding '&', '#' or spaces stays one query value; the
    // base URL is expected to end with '/'.
    mUrl = sUrl + "users/" + ldid + "/measures.xml" + params;
  }
  
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(Void... params) {
    // Stays null when execute throws; onPostExecute then fails to wrap it in a StringReader and
    // reports ERROR_OTHER.
    String responseString = null;
    if (DEBUG)
      Log.d("POST Requesting Webservice... URL = " + mUrl);
    HttpPost httpost = new HttpPost(mUrl);
    HttpClient httpclient = new DefaultHttpClient();
    try {
      // -- HTTP header
      httpost.setHeader("x-linkdata-requestkey", this.mUser.getRequestKey());
      httpost.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());
      // Add your data
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
      nameValuePairs.add(new BasicNameValuePair("unitid", unitid));
      nameValuePairs.add(new BasicNameValuePair("value", value));
      httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      HttpResponse response = httpclient.execute(httpost);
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
          // Each STATUSCODE element whose first child is text fires one callback; a response with
          // no STATUSCODE, or an empty <STATUSCODE/>, fires none at all.
          if (xpp.getName().equals("STATUSCODE")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT) {
              if (xpp.getText().equals("200")) {
                if (mListener != null)
                  mListener.onRequestSuccess();
              } else {
                // The match is exact text, and codes outside the four mapped ones keep -1 with
                // their raw text, so a body holding 404 yields onRequestError(-1, "404").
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
      // Any failure in the pass, including the null body left by a failed request, ends here with
      // ERROR_OTHER and a fixed message instead of the server's text.
      if (mListener != null)
        mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
    }
  }
  
  /**
   * Returns the text of the last TOKEN element that has text, or null when there is none or
   * parsing throws; the exception is only printed.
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
