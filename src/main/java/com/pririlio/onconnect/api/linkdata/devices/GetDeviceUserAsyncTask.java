/*
 * Fetches the devices linked to a user from the LinkData web service and hands them to a listener
 * as Device objects. The constructor builds the URL from the configured base and the user's ldid.
 * doInBackground runs off the main thread, sends an authenticated GET and returns the raw XML
 * body, or null on failure. onPostExecute runs back on the main thread: it looks for STATUSCODE,
 * then either parses the body a second time with parseXml or maps the code to a WsConst error.
 * With no listener set, every result is dropped.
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetDeviceUserAsyncTask extends AsyncTask<Void, String, String> {

	private final static boolean DEBUG = BLE_Const.DEBUG;		
	private static final String TAG_STATUSCODE = "STATUSCODE";
	private static final String TAG_CONNECTEDDEVICE = "CONNECTEDDEVICE";
	private static final String TAG_SERIAL = "SERIAL";
	private static final String TAG_MODELID = "MODELID";


	/** Request criteria **/
	private GUser mUser = null;
	private String mUrl = null;

	private IGetDeviceUserListener mListener = null;	

	/**
	 * Plain holder filled by parseXml; a field stays null when its element is absent or has no
	 * text.
	 */
	public class Device {

		/** Object attributes **/
		private String modelId;
		private String serial;


		public String getModelId() {
			return modelId;
		}
		public void setModelId(String modelId) {
			this.modelId = modelId;
		}


		public String getSerial() {
			return serial;
		}
		public void setSerial(String serial) {
			this.serial = serial;
		}
	}

	/**
	 * Both callbacks are made from onPostExecute, so they run on the main thread; one is made for
	 * each STATUSCODE element that carries text.
	 */
	public interface IGetDeviceUserListener{
		// Point de rappel pour l'activité invoquant cet AsyncTask
		public void onRequestSuccess(List<Device> devices);
		public void onRequestError(int error, String error_description);
	}

	// Instanciation de l'AsyncTask
	public GetDeviceUserAsyncTask(GUser user, IGetDeviceUserListener listener) {
		this.mUser = user;
		this.mListener = listener;
		// user must be non-null here, because getLdid is called at construction; the ldid is
		// inserted into the path as-is.
		mUrl = OnConnectAPI.getConfig().getLinkDataURL()+"users/"+mUser.getLdid()+"/connecteddevices.xml";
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

		HttpGet httpGET = new HttpGet(mUrl);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response;

		try {
			// Every request carries two headers: the per-user request key and the application-wide
			// API key from the configuration.
			httpGET.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
			httpGET.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());
			response = httpClient.execute(httpGET);

			// The body is returned whatever the HTTP status line says; success or failure is
			// decided later from the STATUSCODE element inside the XML.
			if(response != null)
				return(EntityUtils.toString(response.getEntity()));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is created per task and its connection manager is shut down whether
			// execute returned or threw.
			httpClient.getConnectionManager().shutdown();
		}

		// A null result reaches onPostExecute, where new StringReader(null) throws, so the
		// listener receives ERROR_OTHER.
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

			// The loop keeps going after a STATUSCODE is handled, so each STATUSCODE with text
			// triggers its own callback; a body without one triggers no callback at all.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG && xpp.getName().equals(TAG_STATUSCODE)){
					eventType = xpp.next();
					if(eventType == XmlPullParser.TEXT){
						
						// The comparison is an exact string match: "200" succeeds, while text with
						// surrounding whitespace falls into the error branch.
						if(xpp.getText().equals("200")){
							if(mListener != null)
								mListener.onRequestSuccess(parseXml(result));
						}
						else{

							// Codes other than the four listed keep -1 and the raw text is still
							// passed on, so "404" gives onRequestError(-1, "404").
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
			if(mListener != null)
				mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
		}
	}

	/**
	 * Reparses the whole response; a parse failure goes up to onPostExecute, which reports error 5
	 * rather than the devices collected so far.
	 */
	private List<Device> parseXml(String result) {

		// A Device is added only when the CONNECTEDDEVICE end tag is reached; if there is no such
		// element the list comes back empty, not null.
		List<Device> listDevices = new ArrayList<Device>();

		try {			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
			Device tempDevice = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG){
					// On crée l'objet "connectedDevice" pour stocker les information de chaque balise
					if(xpp.getName().equals(TAG_CONNECTEDDEVICE)) {
						tempDevice = new Device();						
					} else if(xpp.getName().equals(TAG_SERIAL)) {
						// SERIAL or MODELID before any CONNECTEDDEVICE leaves tempDevice null,
						// which throws and ends parsing with error 5.
						eventType = xpp.next();
						// Only text directly after the start tag is taken: an empty <SERIAL/>
						// produces END_TAG here, so the serial stays null.
						if(eventType == XmlPullParser.TEXT)
							tempDevice.setSerial(xpp.getText());
					} else if(xpp.getName().equals(TAG_MODELID)) {
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempDevice.setModelId(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// tempDevice is not cleared once added, so a SERIAL or MODELID that appears
					// before the next CONNECTEDDEVICE writes into the Device already in the list.
					if (xpp.getName().equals(TAG_CONNECTEDDEVICE) && tempDevice != null)
						listDevices.add(tempDevice);
				}
				eventType = xpp.next();
			}
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
		return listDevices;
	}

}
