/*
 * Registers a device for a user with the LinkData web service and reports only success or failure
 * to a listener. The constructor stores the model id, serial and firmware id and builds the create
 * URL. doInBackground sends these values, plus the user's ldid, as a form-encoded PUT body with
 * the request-key and API-key headers, and returns the raw XML reply or null. onPostExecute scans
 * the reply for STATUSCODE on the main thread and turns it into a listener callback.
 */
package com.pririlio.onconnect.api.linkdata.devices;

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

public class PutCreateDeviceAsyncTask extends AsyncTask<Void, String, String> {
	
	private final static boolean DEBUG = BLE_Const.DEBUG;		
	private static final String TAG_STATUSCODE = "STATUSCODE";

	/** Request criteria **/
	private GUser mUser = null;
	private String mUrl = null;	
	private String modelId = null;
	private String firmwareId = null; 
	private String serialNumber = null;


	private IPutCreateDeviceListener mListener = null;
	
	public interface IPutCreateDeviceListener{
		// Point de rappel pour l'activité invoquant cet AsyncTask
		public void onRequestSuccess();
		public void onRequestError(int error, String error_description);
	}
	
	// Instanciation de l'AsyncTask
	public PutCreateDeviceAsyncTask(	String mModelId, 
										String mSerialNumber, 
										String mFirmwareId, 
										GUser mUser, 
										IPutCreateDeviceListener mListener) {
		// The argument order is model id, serial, firmware id; all three are Strings, so swapping
		// them still compiles but sends the wrong values.
		this.mUser = mUser;
		this.mListener = mListener;
		this.modelId = mModelId;
		this.firmwareId = mFirmwareId;		
		this.serialNumber = mSerialNumber;
		
		// Unlike the user-scoped requests, this URL holds no ldid; the user is identified by the
		// ldid form field and the request-key header.
		mUrl = OnConnectAPI.getConfig().getLinkDataURL()+"device/create.xml";
	}
	
	/* before the connection is opened */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
	}

	/* while the connection is opened */
	@Override
	protected String doInBackground(Void... arg0) {
		if(DEBUG)Log.d("Requesting Webservice... URL = "+ mUrl);

		HttpPut httpPUT = new HttpPut(mUrl);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response;

		try {
			httpPUT.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
			httpPUT.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());
			
			// The form fields go in this order: ldid, model_id, serial, firmware_id. The
			// UrlEncodedFormEntity constructor declares UnsupportedEncodingException, which is an
			// IOException, so an encoding failure lands in the catch below and returns null.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("ldid", mUser.getLdid()));
	        nameValuePairs.add(new BasicNameValuePair("model_id", modelId));
	        nameValuePairs.add(new BasicNameValuePair("serial", serialNumber));
	        nameValuePairs.add(new BasicNameValuePair("firmware_id", firmwareId));
	        httpPUT.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			response = httpClient.execute(httpPUT);

			// The reply body is returned whatever the HTTP status; the outcome is read from the
			// STATUSCODE element.
			if(response != null)
				return(EntityUtils.toString(response.getEntity()));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			

		// null makes new StringReader(null) throw in onPostExecute, which reports ERROR_OTHER to
		// the listener.
		return null;
	}

	/* after the connection is closed */
	@Override
	protected void onPostExecute(String result) {

		if(DEBUG)Log.d(result);
		
		try {			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
						
			// Scanning continues after a STATUSCODE is handled, so several such elements give
			// several callbacks, and none gives no callback.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG && xpp.getName().equals(TAG_STATUSCODE)){
					eventType = xpp.next();
					if(eventType == XmlPullParser.TEXT){
						
						// Success carries no data; nothing else in the reply is read.
						if(xpp.getText().equals("200")){
							if(mListener != null)
								mListener.onRequestSuccess();
						}
						else{

							// Unlisted codes stay -1 alongside their text, for example
							// onRequestError(-1, "409").
							int statusCode=-1;
							if(xpp.getText().equals("400"))
								statusCode = WsConst.ERROR_BAD_REQUEST;
							else if(xpp.getText().equals("401"))
								statusCode = WsConst.ERROR_UNAUTHORIZED_ACCESS;
							else if(xpp.getText().equals("500"))
								statusCode = WsConst.ERROR_INTERNAL_SERVER;
							else if(xpp.getText().equals("503"))
								statusCode = WsConst.ERROR_SERVICE_UNAVAILABLE;
							if(mListener != null)
								mListener.onRequestError(statusCode, xpp.getText());
						}
					}
				}

				eventType = xpp.next();
			}
		}
		catch(Exception ex){
			// Parser creation, a null result and malformed XML all end here with the same generic
			// description.
			if(mListener != null)
				mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
		}
	}
	
	/**
	 * Returns the text of the last TOKEN element that has direct text, or null when there is none;
	 * a parse failure is printed and swallowed, so the token read so far is returned.
	 */
	private String parseXml(String result) {

		String token = null;
		
		try {			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
					
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG){
					if(xpp.getName().equals("TOKEN")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							token = xpp.getText();
					}
				}

				eventType = xpp.next();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return token;
	}
}
