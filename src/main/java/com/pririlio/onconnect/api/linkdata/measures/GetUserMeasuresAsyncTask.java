/*
 * Downloads a user's measurements from the LinkData web service and delivers them as Measure
 * objects, each holding its values sorted by timestamp. The constructor builds the measures URL
 * and can ask for history. doInBackground performs the authenticated GET and returns the raw XML
 * or null. onPostExecute reads STATUSCODE on the main thread and, on "200", parses the body again
 * with parseXml. The public UNITID constants are not read by the parsing here.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetUserMeasuresAsyncTask extends AsyncTask<Void, String, String> {
	
	private final static boolean DEBUG = BLE_Const.DEBUG;
	private static final String TAG_STATUSCODE = "STATUSCODE";
	
	/**
	 * unitid holds the raw unitid attribute of the MEASURE element, or null when the attribute is
	 * absent.
	 */
	public class Measure {
		
		/** Object attributes **/
		private String mUnitid;
		private Map<Date, Value> mValue;		
		
		public String getUnitid() {
			return mUnitid;
		}
		public void setUnitid(String mUnitid) {
			this.mUnitid = mUnitid;
		}
		public Map<Date, Value> getValue() {
			// The TreeMap is created on first access, so getValue never returns null, even after
			// setValue(null); keys sort in ascending date order.
			if(mValue == null)
				mValue = new TreeMap<Date, Value>();
			return mValue;
		}
		/**
		 * A map passed here replaces the lazily created TreeMap, so its own ordering and duplicate
		 * rules then apply.
		 */
		public void setValue(Map<Date, Value> mValue) {
			this.mValue = mValue;
		}
	}
	
	/**
	 * After parseXml, updated_time holds the combined "date time" string used as the map key, and
	 * value holds the element text.
	 */
	public class Value{
		
		/** Object attributes **/
		private String updated_time;
		private String date;
		private String value;
		
		public String getUpdated_time() {
			return updated_time;
		}
		public String getWeightDate() {
			return date;
		}
		public void setUpdated_time(String updated_time) {
			this.updated_time = updated_time;
		}
		public void setWeightDate(String date) {
			this.date = date;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}
	
	/**
	 * These are strings compared against attribute text, not numbers; weight has two ids, "22" and
	 * "181", one per unit.
	 */
	public static final String UNITID_WEIGHT_KG = "22";
	public static final String UNITID_WEIGHT_G = "181";
	public static final String UNITID_HEIGHT_CM = "27";

	public static final String UNITID_BODY_FAT_PERCENT = "182";
	public static final String UNITID_BODY_MUSCLE_PERCENT = "184";
	public static final String UNITID_BODY_BONE_PERCENT = "185";
	public static final String UNITID_BODY_WATER_PERCENT = "186";
	
	public static final String UNITID_HR_REST = "28";
	public static final String UNITID_HR_MAX = "3";

	/** Request criteria **/
	private GUser mUser = null;
	private String mUrl = null;
	
	private IGetUserMeasuresListener mListener = null;
	
	public interface IGetUserMeasuresListener{
		// Point de rappel pour l'activité invoquant cet AsyncTask
		public void onRequestSuccess(List<Measure> measures);
		public void onRequestError(int error, String error_description);
	}
	
	// Instanciation de l'AsyncTask
	public GetUserMeasuresAsyncTask(GUser user, int histo, IGetUserMeasuresListener listener) {
		// user must be non-null, because its ldid is read while the URL is built.
		this.mUser = user;
		this.mListener = listener;
		
		StringBuilder sb = new StringBuilder();
		sb.append(OnConnectAPI.getConfig().getLinkDataURL());
		sb.append("users/");
		sb.append(mUser.getLdid());
		
		// Only histo == 1 adds the query: 1 gives ".../users/<ldid>/measures.xml?histo=1", while
		// 0, 2 or any other value gives plain ".../measures.xml".
		if (histo != 1)
			sb.append("/measures.xml");
		else {
			sb.append("/measures.xml?");
			sb.append("histo="+histo);
		}
		
		
		mUrl = sb.toString();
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

		// null makes the StringReader in onPostExecute throw, and the listener receives
		// ERROR_OTHER.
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
			
			// Every STATUSCODE with text triggers a callback; a body with none leaves the listener
			// uncalled.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG && xpp.getName().equals(TAG_STATUSCODE)){
					eventType = xpp.next();
					if(eventType == XmlPullParser.TEXT){
						
						if(xpp.getText().equals("200")){
							if(mListener != null)
								mListener.onRequestSuccess(parseXml(result));
						}
						else{

							// Unlisted codes keep -1, with the raw text as the description.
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
			// Any failure from parseXml is rethrown as a RuntimeException and ends here, so the
			// listener gets ERROR_OTHER and no partial list.
			System.out.println("EXCEPTION FROM GETUSERMEASURESASYNCTAST : "+ex.getLocalizedMessage());
			if(mListener != null)
				mListener.onRequestError(WsConst.ERROR_OTHER, "failed to parse XML response");
		}
	}
	
	/**
	 * A failure on any VALUE ends parsing, and the listener gets error 5 instead of a partial list.
	 */
	private List<Measure> parseXml(String result) {

		// Each MEASURE start creates a new Measure, each VALUE goes into the current Measure's
		// map, and the Measure is added to the list at its end tag; a VALUE before any MEASURE
		// leaves tempMeasure null and throws.
		List<Measure> listMeasures = new ArrayList<Measure>();
		Measure tempMeasure = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
									
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG){
					if(xpp.getName().equals("MEASURE")){
						tempMeasure = new Measure();
						String unitid = xpp.getAttributeValue("","unitid");
						tempMeasure.setUnitid(unitid);
					} else if(xpp.getName().equals("VALUE")){
						
						Value tempValue = new Value();
						
						// keep the time part of "updated_time" and combine it with "date"
						String updatedTime = xpp.getAttributeValue("", "updated_time").split(" ")[1];
						
						// The time part is the piece after the first space of updated_time; it is
						// joined to the date attribute as "<date> <time>", which must then fit
						// yyyy-MM-dd HH:mm:ss. A missing updated_time throws on split, and one
						// without a space throws on index 1.
						tempValue.setUpdated_time(xpp.getAttributeValue("", "date")+" "+updatedTime);
						// An empty VALUE yields END_TAG here, so its value stays null but the
						// entry is still stored under its timestamp.
						eventType = xpp.next();
						if(eventType == XmlPullParser.TEXT)
							tempValue.setValue(xpp.getText());
						
						// sdf parses in the default time zone; two VALUEs with the same timestamp
						// in one MEASURE keep only the later one, because put replaces it.
						tempMeasure.getValue().put(sdf.parse(tempValue.getUpdated_time()),tempValue);						
					}
				} else if (eventType == XmlPullParser.END_TAG){
					// tempMeasure is not cleared after it is added, so a VALUE between this end
					// tag and the next MEASURE goes into the Measure already listed.
					if(xpp.getName().equals("MEASURE") && tempMeasure != null)
						listMeasures.add(tempMeasure);					
				}

				eventType = xpp.next();
			}
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
		// When the body has no MEASURE element, the list comes back empty, not null.
		return listMeasures;
	}
}
