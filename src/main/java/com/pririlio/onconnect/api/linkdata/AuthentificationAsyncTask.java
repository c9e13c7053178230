/*
 * Fetches the signed-in account's user record and hands it to a listener as a GUser. The
 * constructor builds the request URL from the configured account URL, the user-info path and the
 * access token. doInBackground runs the GET off the UI thread and returns the body as a JSON
 * string or null. onPostExecute parses that string on the UI thread and calls exactly one listener
 * callback, or none when no listener was given.
 */
package com.pririlio.onconnect.api.linkdata;

import android.os.AsyncTask;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.WebServiceUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthentificationAsyncTask extends AsyncTask<Void, String, String>
{

	/**
	 * Listener interface to return result of the request
	 */
	public interface IAuthentListener
	{
		/**
		 * Callback called when there is a server error
		 */
		public void onRequestError( String errorMessage );
		
		
		/**
		 * Callback called when the request succeeded
		 */
		public void onRequestSuccess( GUser user );
	}
	
	/**
	 * Read only by the constructor, which embeds it in mUrl.
	 */
	private String mAccessToken = null;
	/**
	 * Stays null when the constructor is given a null token.
	 */
	private String mUrl = null;
	private IAuthentListener mListener = null;
	
	/**
	 * Gates only the request log in doInBackground; the Log.d calls in onPostExecute run
	 * regardless.
	 */
	private static final boolean DEBUG = BLE_Const.DEBUG;
	
	/**
	 * The URL is fixed here, so each instance serves a single request; an AsyncTask can also be
	 * executed only once.
	 */
	public AuthentificationAsyncTask(String accessToken, IAuthentListener iAuthentListener)
	{
		mAccessToken = accessToken;
		mListener = iAuthentListener;
		
		if(mAccessToken != null)
		{
			mUrl = OnConnectAPI.getConfig().getPririlioAccountURL() + WsConst.PRIRILIO_ACCOUNT_USER_INFO_URL + "?" + "access_token=" + mAccessToken;
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// the URL carries the access token, so it is not logged
		if(DEBUG)Log.d("Requesting Webservice...");
		HttpGet httpGet = new HttpGet(mUrl);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response;
        
        String result = null;
        
        try
        {
            response = httpClient.execute(httpGet);
            // Only status 200 yields a result; any other status, a null response or a caught
            // exception leaves result null, which onPostExecute reports as an error.
            if(response != null && response.getStatusLine().getStatusCode() == 200)
            {
            	result = WebServiceUtils.convertResponseToJSON(response).toString();
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		if(result != null)
		{
			GUser user = null;

			String firstName = null;
			String lastName = null;
			String email = null;
			String ldid = null;
			String requestKey = null;
			String gender = null;
			
			try
			{
				JSONObject json = new JSONObject(result);
				
				// Keys are read in this order and getString throws on a missing key, so a failure
				// keeps every value read before it: if firstName is absent, ldid and requestKey
				// are already set and success is reported with null names, while a missing ldid
				// leaves all six null.
				ldid = json.getString(WsConst.JSON_KEY_LDID);
				requestKey = json.getString(WsConst.JSON_KEY_REQUESTKEY);
				firstName = json.getString(WsConst.JSON_KEY_FIRSTNAME);
				lastName = json.getString(WsConst.JSON_KEY_LASTNAME);
				email = json.getString(WsConst.JSON_KEY_EMAIL);
				gender = json.getString(WsConst.JSON_KEY_GENDER);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			
			// When ldid or requestKey is missing, the listener gets onRequestError below.
			if(ldid != null && requestKey != null)
			{
				user = new GUser();
				user.setLdid(ldid);
				user.setEmail(email);
				user.setLastName(lastName);
				user.setFirstName(firstName);
				user.setRequestKey(requestKey);
				user.setGender(gender);
				
				if(mListener!=null)
				{
					Log.d("onRequestSuccess");
					mListener.onRequestSuccess(user);
				}
			}
			else if(mListener != null)
			{
				Log.d("onRequestError");
				mListener.onRequestError("Error when receiving user !");
			}
		}
		else
		{
			if(mListener != null)
			{
				Log.d("onRequestError");
				// Same message as the bad-body branch, so the listener cannot tell a network or
				// HTTP failure from an unusable response.
				mListener.onRequestError("Error when receiving user !");
			}
		}
	}
}
