/*
 * Shares an activity through the link-data web service. The task sends an HTTP PUT to the
 * shares/add.xml endpoint on a background thread and reports the outcome to an IPutShareListener
 * in onPostExecute. doInBackground sends the user's request key and the configured API key as
 * headers, plus a form body naming the user's ldid and the activity, and returns the raw response
 * body. onPostExecute takes the outcome only from the XML STATUSCODE element. A "200" triggers a
 * second pass, parseXml, to read TOKEN, other codes map to WsConst errors, and any exception
 * becomes WsConst.ERROR_OTHER.
 */
package com.pririlio.onconnect.api.linkdata.shares;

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

/**
 * An AsyncTask instance can be executed only once, so each share request needs a new task.
 */
public class PutShareAsyncTask extends AsyncTask<Void, String, String> {
	private static final boolean DEBUG = BLE_Const.DEBUG;
	
	/**
	 * A response with no STATUSCODE element triggers neither callback, and one with several
	 * STATUSCODE elements triggers one callback per element.
	 */
	public interface IPutShareListener {
		public void onRequestSuccess(String token);
		
		/**
		 * Error
		 * @param error 0 : status 401, 1 : status 400, 2 : status 500, 3 : status 503, 5 : XML parse error, -1 : other status
		 * @param desc Error Description
		 */
		public void onRequestError(int error, String desc);
	}
	
	private GUser mUser = null;
	private String mUrl = null;
	private String activityId = null;
	private IPutShareListener mListener = null;

	/**
	 * The endpoint is fixed at construction; the path is appended to the configured base URL with
	 * no separator added.
	 */
	public PutShareAsyncTask(String activityId, GUser user, IPutShareListener listener) {
		mUser = user;
		mListener = listener;
		this.activityId = activityId;
		mUrl = OnConnectAPI.getConfig().getLinkDataURL() + "shares/add.xml";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		if (DEBUG) 
			Log.d("Requesting Webservice... URL = " + mUrl);
	
		String result = null;
		HttpPut httpPut = new HttpPut(mUrl);
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			// mUser must be non-null, because a NullPointerException here is not one of the
			// exceptions caught below.
			httpPut.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
			httpPut.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("ldid", mUser.getLdid()));
			nameValuePairs.add(new BasicNameValuePair("type", "activity"));
			nameValuePairs.add(new BasicNameValuePair("type_id", this.activityId));			

			// The body is form-encoded as ldid, type=activity and type_id; an encoding failure is
			// an IOException and is caught below.
			httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Only the body is kept and the HTTP status line is ignored, so the reply is judged
			// solely by its XML STATUSCODE.
			HttpResponse response = httpClient.execute(httpPut);
			if (response != null)
				result = EntityUtils.toString(response.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is null after a network or protocol failure; onPostExecute then fails on new
		// StringReader(null) and reports WsConst.ERROR_OTHER.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (DEBUG) Log.d(result);
		try {
		
			// statusCode is never reassigned, so every STATUSCODE text goes through case 200,
			// which then compares the text itself.
			int statusCode = 200;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(result));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG){

					if (xpp.getName().equals("STATUSCODE")){
						// This steps to the element's content; an empty element yields END_TAG and
						// is skipped.
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT) {

							switch (statusCode) {
							case 200: 
								// On "200" the whole body is parsed again for TOKEN, so TOKEN may
								// appear before or after STATUSCODE.
								if (xpp.getText().equals("200")){
									if (mListener != null)
										mListener.onRequestSuccess(parseXml(result));
								}else{
									// Example: the text "404" matches none of the four codes, so
									// the listener gets -1 with "404" as the description.
									int error = -1;
									if(xpp.getText().equals("400"))
										error = WsConst.ERROR_BAD_REQUEST;
									else if(xpp.getText().equals("401"))
										error = WsConst.ERROR_UNAUTHORIZED_ACCESS;
									else if(xpp.getText().equals("500"))
										error = WsConst.ERROR_INTERNAL_SERVER;
									else if(xpp.getText().equals("503"))
										error = WsConst.ERROR_SERVICE_UNAVAILABLE;
									if (mListener != null)
										mListener.onRequestError(error, xpp.getText());
								}                                
								break;
							}
						}
					}
				}
				// After a TEXT event this moves past it, normally onto the element's END_TAG.
				eventType = xpp.next();

			}

		} catch (Exception e) {
			// This is also reached when parseXml rethrows or a listener callback throws, so a
			// throwing onRequestSuccess is followed by onRequestError.
			if (mListener != null)
				mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response"); // XML parse error
		}
	}
	
	/**
	 * Returns the text of the last TOKEN element, or null when none is found; a parse failure goes
	 * up to onPostExecute, which reports error 5.
	 */
	private String parseXml(String result){
		String token = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(result));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG){
					// A later TOKEN overwrites an earlier one, and a TOKEN with no text leaves the
					// previous value.
					if (xpp.getName().equals("TOKEN")){
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT) {
							token = xpp.getText();
						}
					}
				}
				eventType = xpp.next();
			}

		}catch (Exception e) {
			// Wrapping the exception lets the failure escape to onPostExecute's catch, which
			// reports it instead of a success.
			throw new RuntimeException(e);
		}
		
		return token;
	}

}
