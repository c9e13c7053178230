/*
 * Fetches a user's profile from the LinkData web service and returns it as a single Profil. The
 * constructor builds the profile URL from the configured base and the user's ldid. doInBackground
 * sends an authenticated GET and returns the raw XML or null. onPostExecute checks STATUSCODE on
 * the main thread and, on "200", calls parseXml, which walks the body again and fills a Profil
 * from its child elements.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetUserProfileAsyncTask extends AsyncTask<Void, String, String> {
	private final static boolean DEBUG = BLE_Const.DEBUG;	
	private static final String TAG_STATUSCODE = "STATUSCODE";
			
	/**
	 * Unit id constants, not used by this task's parsing.
	 */
	public static final String UNITID_WEIGHT_KG = "22";
	public static final String UNITID_HEIGHT_CM = "27";
	public static final String UNITID_HR_REST = "28";
	public static final String UNITID_HR_MAX = "3";

	/** Request criteria **/
	private GUser mUser = null;
	private String mUrl = null;
	
	private IGetUserProfileListener mListener = null;
	
	/**
	 * Every field holds the raw element text as a String, with no conversion of dates or codes;
	 * absent or empty elements leave their field null.
	 */
	public class Profil{

		/** Object attributes **/
		private String ldid;
		private String oxid;
		private String firstname;
		private String lastname;
		private String email;
		private String gender;
		private String birthdate;
		private String cityweather;
		private String country;
		
		
		public String getLdid() {
			return ldid;
		}
		public void setLdid(String ldid) {
			this.ldid = ldid;
		}
		public String getOxid() {
			return oxid;
		}
		public void setOxid(String oxid) {
			this.oxid = oxid;
		}
		public String getFirstname() {
			return firstname;
		}
		public void setFirstname(String firstname) {
			this.firstname = firstname;
		}
		public String getLastname() {
			return lastname;
		}
		public void setLastname(String lastname) {
			this.lastname = lastname;
		}
		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public String getGender() {
			return gender;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public String getBirthdate() {
			return birthdate;
		}
		public void setBirthdate(String birthdate) {
			this.birthdate = birthdate;
		}
		public String getCityweather() {
			return cityweather;
		}
		public void setCityweather(String cityweather) {
			this.cityweather = cityweather;
		}
		public String getCountry() {
			return country;
		}
		public void setCountry(String country) {
			this.country = country;
		}
	}

	/**
	 * onRequestSuccess receives null when a "200" reply contains no USER element.
	 */
	public interface IGetUserProfileListener{
		// Point de rappel pour l'activité invoquant cet AsyncTask
		public void onRequestSuccess(Profil profil);
		public void onRequestError(int error, String error_description);
	}
	
	// Instanciation de l'AsyncTask
	public GetUserProfileAsyncTask(GUser user, IGetUserProfileListener listener) {
		// user must be non-null, since its ldid is read for the URL right after.
		this.mUser = user;
		this.mListener = listener;
		
		// The ldid is placed into the path as-is, between "users/" and "/profile.xml".
		mUrl = OnConnectAPI.getConfig().getLinkDataURL()+"users/"+mUser.getLdid()+"/profile.xml";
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
			// The same two headers as the other requests: the user's request key and the API key
			// from the configuration.
			httpGET.setHeader("x-linkdata-requestkey", mUser.getRequestKey());
			httpGET.setHeader("x-api-key", OnConnectAPI.getConfig().getApiKey());
			response = httpClient.execute(httpGET);

			// The body is returned whatever the HTTP status; the STATUSCODE element decides the
			// outcome.
			if(response != null)
				return(EntityUtils.toString(response.getEntity()));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// null makes new StringReader(null) throw in onPostExecute, which reports ERROR_OTHER.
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
			
			// The scan continues past a handled STATUSCODE, so each one with text gives a callback
			// and a body without one gives none.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG && xpp.getName().equals(TAG_STATUSCODE)){
					eventType = xpp.next();
					if(eventType == XmlPullParser.TEXT){
						
						// parseXml runs inside this try, so its rethrown RuntimeException is
						// caught below and reported as ERROR_OTHER instead of a partial profile.
						if(xpp.getText().equals("200")){
							if(mListener != null)
								mListener.onRequestSuccess(parseXml(result));
						}
						else{

							// Codes other than 400, 401, 500 and 503 keep -1, with the code text
							// as the description, for example onRequestError(-1, "403").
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
			// Parser setup errors, a null body, malformed XML and failures inside parseXml all
			// share this one error path and message.
			if(mListener != null)
				mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
		}
	}
	
	/**
	 * Field tags are matched anywhere in the document, not only inside USER, and a repeated tag
	 * overwrites the earlier text; the result is null when no USER element exists.
	 */
	private Profil parseXml(String result) {

		Profil tempProfil = null;
		
		try {			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
					
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG){
					// Each USER start replaces the current Profil, so with several USER elements
					// only the last one, and the fields after it, is returned.
					if(xpp.getName().equals("USER")){
						tempProfil = new Profil();
					} else if(xpp.getName().equals("LDID")){
						// A field tag before USER leaves tempProfil null, which throws and gives
						// error 5; an empty element sets nothing.
						eventType = xpp.next();
						// Only text directly after the start tag is taken, so <LDID/> or a nested
						// element leaves the field unchanged.
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setLdid(xpp.getText());
					} else if(xpp.getName().equals("OXID")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setOxid(xpp.getText());
					} else if(xpp.getName().equals("FIRSTNAME")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setFirstname(xpp.getText());
					} else if(xpp.getName().equals("LASTNAME")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setLastname(xpp.getText());
					} else if(xpp.getName().equals("EMAIL")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setEmail(xpp.getText());
					} else if(xpp.getName().equals("GENDER")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setGender(xpp.getText());
					} else if(xpp.getName().equals("BIRTHDATE")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setBirthdate(xpp.getText());
					} else if(xpp.getName().equals("CITYWEATHER")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setCityweather(xpp.getText());
					} else if(xpp.getName().equals("COUNTRY")){
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempProfil.setCountry(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG){
					if(xpp.getName().equals("USER") && tempProfil != null){
					}
				}
				eventType = xpp.next();
			}
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
		// The Profil returned is the last one created.
		return tempProfil;
	}
}
