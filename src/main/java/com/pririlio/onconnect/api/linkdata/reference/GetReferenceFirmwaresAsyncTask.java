/*
 * Fetches the reference firmware list from the LinkData service with an authenticated GET and
 * delivers it as Firmware objects. doInBackground returns the raw XML body, or null when the
 * request throws. onPostExecute first reads STATUSCODE and, only when its text is exactly "200",
 * parses the same string a second time with parseXml to build the list. Other codes map to WsConst
 * errors. Any exception from either pass ends in ERROR_OTHER, and the user is used only for the
 * request key header.
 */
package com.pririlio.onconnect.api.linkdata.reference;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.model.Firmware;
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

public class GetReferenceFirmwaresAsyncTask extends AsyncTask<Void, String, String> {

  private static final boolean DEBUG = BLE_Const.DEBUG;

  private GUser mUser = null;
  private String mUrl = null;

  private IGetReferenceFirmwares mListener = null;

  public interface IGetReferenceFirmwares {
    public void onRequestSuccess(List<Firmware> firmwares);

    public void onRequestError(int id, String msg);
  }

  /**
   * The URL has no user part; every user hits the same reference path under the configured base.
   */
  public GetReferenceFirmwaresAsyncTask(GUser user, IGetReferenceFirmwares listener) {
    mListener = listener;
    mUser = user;
    String sUrl = OnConnectAPI.getConfig().getLinkDataURL();
    mUrl = sUrl + "reference/firmwares.xml";
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(Void... params) {
    // Null survives a thrown request and later turns into ERROR_OTHER in onPostExecute.
    String responseString = null;
    if (DEBUG)
      Log.d("Requesting Webservice... URL = " + mUrl);
    HttpGet httpGet = new HttpGet(mUrl);
    HttpClient httpclient = new DefaultHttpClient();
    try {
      // -- HTTP header
      httpGet.setHeader("x-linkdata-requestkey", this.mUser.getRequestKey());
      httpGet.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());
      HttpResponse response = httpclient.execute(httpGet);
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
          if (xpp.getName().equals("STATUSCODE")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT) {
              // parseXml builds its own parser over responseString, so it reads from the start
              // regardless of where this loop stands.
              if (xpp.getText().equals("200")) {
                if (mListener != null)
                  mListener.onRequestSuccess(parseXml(responseString));
              } else {
                // Exact text compare; an unmapped code such as "404" is reported as
                // onRequestError(-1, "404").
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
      // Catches both this parser's failures, such as a null body, and the RuntimeException from
      // parseXml, so a malformed firmware entry gives no success callback at all.
      if (mListener != null)
        mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
    }
  }

  private List<Firmware> parseXml(String responseString) {
    // Entries are added only at a FIRMWARE end tag, so field tags outside any FIRMWARE element
    // never create an entry of their own.
    List<Firmware> firmwares = new ArrayList<Firmware>();
    // A placeholder so field tags met before any FIRMWARE start still have an object to write
    // into.
    Firmware firmware = new Firmware();
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(responseString));
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          // Each FIRMWARE start swaps in a fresh object. After the end tag the variable still
          // points at the entry just added, so a field tag before the next FIRMWARE start changes
          // that entry.
          if (xpp.getName().equals("FIRMWARE")) {
            firmware = new Firmware();
          } else if (xpp.getName().equals("VERSION")) {
            // Reading the text moves the parser past it; the loop's next() then skips the closing
            // tag, which is harmless since only FIRMWARE end tags matter.
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT)
              firmware.setVersion(xpp.getText());
          } else if (xpp.getName().equals("MODELID")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT)
              firmware.setModelId(xpp.getText());
          } else if (xpp.getName().equals("ID")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT)
              firmware.setId(xpp.getText());
          } else if (xpp.getName().equals("ISLASTFIRMWARE")) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT) {
              // Only the exact text "1" means true; "true", "0" or anything else sets false, and
              // an empty element leaves the flag as the Firmware constructor set it.
              if (xpp.getText().equals("1"))
            	  firmware.setIsLastFirmware(true);
              else
            	  firmware.setIsLastFirmware(false);
            }
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          // Every closed FIRMWARE appends, so the list keeps document order and keeps repeats; a
          // response with none gives an empty list, not null.
          if (xpp.getName().equals("FIRMWARE"))
            firmwares.add(firmware);
        }
        eventType = xpp.next();
      }
    } catch (Exception e) {
      // Goes up to onPostExecute, which reports error 5 instead of a partial list.
      throw new RuntimeException(e);
    }
    return firmwares;
  }

}
