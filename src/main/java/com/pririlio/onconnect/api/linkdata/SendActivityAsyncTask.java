/*
 * Posts an activity XML document to a fixed web-service URL, authenticated by the user's request
 * key. It then reads the XML reply's STATUSCODE element and reports the result to the listener.
 * doInBackground runs the POST off the UI thread and returns the raw body, or null on any failure.
 * onPostExecute parses that body on the UI thread. Each outcome becomes a listener callback.
 */
package com.pririlio.onconnect.api.linkdata;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;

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

/**
 * Uploads an activity XML file for the current user
 *
 */
public class SendActivityAsyncTask extends AsyncTask<Void, String, String> {
	
	private final static boolean DEBUG = false;
	
	/**
	 * Error callbacks carry a WsConst error type, or -1 for unrecognised status codes, plus a
	 * message that may be null.
	 */
	public interface ISendActivityListener {
		public void onRequestSuccess();		
		public void onRequestError(int type, String error);		
	
	}

	private GUser mUser = null;
	private String mUrl = null;
	private String mActivityXmlFile;
		
	/** Listener called with the result of the upload */
	private ISendActivityListener mListener = null;
	

	public SendActivityAsyncTask(GUser user, String activityXmlFile, ISendActivityListener listener) {
		mUser = user;
		mListener = listener;
		mActivityXmlFile=activityXmlFile;
		// The endpoint is the same for every user; only the header set in doInBackground differs.
		mUrl = "https://data-service.example/activity/import.xml";	
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {

		String responseBody = null;

		HttpPost request = new HttpPost(mUrl);

		// Build the HTTP Client
		HttpClient httpclient = new DefaultHttpClient();

		if (request != null) {
			try {		
				// The server identifies the user by this header; a 401 reply is mapped below to an
				// expired key.
				request.setHeader("x-linkdata-requestkey",  mUser.getRequestKey());
			
				// The string is sent as the UTF-8 request body itself, so it must hold the XML
				// content rather than a path.
				StringEntity entity = new StringEntity(mActivityXmlFile,"UTF-8");
				request.setEntity(entity);
				HttpResponse resp = httpclient.execute(request);
				if (resp != null) {
					// responseBody stays null if execute throws or returns no response.
					responseBody = EntityUtils.toString(resp.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		return responseBody;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();

	        // A null result makes the StringReader constructor throw, which the catch below
	        // reports as ERROR_OTHER.
	        xpp.setInput( new StringReader ( result ) );
	        int eventType = xpp.getEventType();
	        
	        String statusCode = null;
	        
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	        	// Look for the text of the STATUSCODE element
	        	if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("STATUSCODE")) {
	        		// Only a TEXT event directly after the start tag is read, so an empty
	        		// STATUSCODE element produces no callback.
	        		if (xpp.next() == XmlPullParser.TEXT) 
	        		{
	        			statusCode = xpp.getText();
	        			if (statusCode.equals("200")) {
	        				if (mListener != null) {
	        					mListener.onRequestSuccess();
	        				}
	        			} else {
	        				// Codes outside 400/401/500/503 keep these defaults: for example "404"
	        				// leads to onRequestError(-1, null).
	        				int errorType = -1;
	        				String errorMessage = null;
	        				if (xpp.getText().equals("400")) {
	        					errorType = WsConst.ERROR_BAD_REQUEST;
	        					errorMessage = "bad request --> look log for more details";
	        				}
	        				else if (xpp.getText().equals("401")) {
	        					errorType = WsConst.ERROR_UNAUTHORIZED_ACCESS;
	        					errorMessage = "unauthorized"+
	        								"access --> request key has expired";

	        				}
	        				else if (xpp.getText().equals("500")) {
	        					errorType = WsConst.ERROR_INTERNAL_SERVER;
	        					errorMessage = "internal server error";

	        				}
	        				else if (xpp.getText().equals("503")) {
	        					errorType = WsConst.ERROR_SERVICE_UNAVAILABLE;
	        					errorMessage = "service unvailable";

	        				}
	        				if (mListener != null) {
	        					mListener.onRequestError(errorType, errorMessage);
	        				}
	        			}
	        			
	        		}
	        	}
	        	// Parsing continues after a match, so every STATUSCODE element triggers its own
	        	// callback. A reply without one triggers none.
	        	eventType = xpp.next();
	        }
		} catch (Exception e) {
			if (mListener != null) {
				mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
			}
		}
	}
}
