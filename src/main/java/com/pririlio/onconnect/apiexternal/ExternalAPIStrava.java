/*
 * Connects the app to Strava and uploads activities to it. connect() reuses a stored token or,
 * when none is loaded, trades the authorization code for one in RetrieveAccessTokenTask;
 * verifyToken fetches the current athlete in AsyncVerifyToken; send converts data to a file and
 * uploads it in AsyncSend. Each task does its network work in doInBackground and hands an
 * AsyncTaskResult to a response method on the UI thread, which calls the listener stored in a
 * field. The three tasks share config, which buildStravaConfig must set from accessToken before
 * the verify and send tasks read it.
 */
package com.pririlio.onconnect.apiexternal;

import android.os.AsyncTask;
import android.util.Log;

import com.pririlio.onconnect.apiexternal.builder.APIStravaBuilder;
import com.pririlio.onconnect.apiexternal.data.converter.APIDataConverterFile;
import com.pririlio.onconnect.apiexternal.data.model.APIActivity;
import com.pririlio.onconnect.apiexternal.exceptions.APIBuilderException;
import com.pririlio.onconnect.apiexternal.exceptions.ConnectionException;
import com.pririlio.onconnect.apiexternal.models.AsyncTaskResult;
import com.pririlio.onconnect.apiexternal.models.StravaAuthData;
import com.sweetzpot.stravazpot.athlete.api.AthleteAPI;
import com.sweetzpot.stravazpot.athlete.model.Athlete;
import com.sweetzpot.stravazpot.authenticaton.api.AuthenticationAPI;
import com.sweetzpot.stravazpot.authenticaton.model.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.model.LoginResult;
import com.sweetzpot.stravazpot.common.api.AuthenticationConfig;
import com.sweetzpot.stravazpot.common.api.StravaConfig;
import com.sweetzpot.stravazpot.upload.api.UploadAPI;
import com.sweetzpot.stravazpot.upload.model.DataType;
import com.sweetzpot.stravazpot.upload.model.UploadActivityType;
import com.sweetzpot.stravazpot.upload.model.UploadStatus;

import java.io.File;
import java.io.IOException;

/**
 * {@link ExternalAPI ExternalAPI} implementation for the Strava API.<br>
 * Use {@link APIStravaBuilder APIStravaBuilder} to create an instance of ExternalAPIStrava
 */
public class ExternalAPIStrava extends ExternalAPI<StravaAuthData>{

	private final static String TAG = ExternalAPIStrava.class.getSimpleName();
	private StravaConfig config;
	private StravaAuthData authData;
	/**
	 * Set only by retrieveAccessTokenResponse after a successful code exchange.
	 */
	private LoginResult loginResult;

	public ExternalAPIStrava(APIStravaBuilder builder) throws APIBuilderException {
		super(builder);
		
		// authData must exist before the two setters below, because they write straight into it.
		this.authData = new StravaAuthData();
		setClientId(builder.getClientID());
		setClientSecret(builder.getClientSecret());
	}

    /**
     * Build {@link com.sweetzpot.stravazpot.common.api.StravaConfig StravaConfig} with the AccessToken.
     * This method need {@link ExternalAPI#accessToken} to be set.<br>
     * {@link ExternalAPI#connectionValid ConnectionValid} is set to true.
     */
	public void buildStravaConfig() {
		if(DEBUG) {
			this.config = StravaConfig.withToken(accessToken)
					.debug()
					.build();
		}else {
			this.config = StravaConfig.withToken(accessToken)
					.build();
		}
		if(DEBUG) Log.d(TAG, "StravaConfig built");
		// Marks the connection valid as soon as a config exists, before Strava has accepted the
		// token; verifyToken is what checks it remotely.
		connectionValid = true;
	}
	
	@Override
	public void connect() {
		
		// A token that loads takes priority, so the code exchange runs only when loadAccessToken
		// returns null.
		accessToken = loadAccessToken();
		
		if(accessToken != null) {
			buildStravaConfig();
			
			if(DEBUG) Log.d(TAG, "StravaConfig successfully created");
			
			if(onConnectionListener != null) onConnectionListener.onSuccess();
		}else if(authData != null) {
			if(DEBUG) Log.d(TAG, "Start connection to retrieve token from user informations and app data id and secret");
			
			// The exchange runs off the UI thread, so connect returns before the outcome is known;
			// the listener hears from retrieveAccessTokenResponse.
			new RetrieveAccessTokenTask().execute(authData);
		}else {
			if(DEBUG) Log.d(TAG, "Data for authentication are empty");
			if(onConnectionListener != null) onConnectionListener.onError(new ConnectionException("Datas for authentification are incomplete or missing"));
		}
		
	}

	@Override
	public void verifyToken(ExternalAPI.OnConnectionListener verifyTokenListener) {
		// Kept in a field because verifyTokenResponse, called later from AsyncVerifyToken, reports
		// through it.
		this.verifyTokenListener = verifyTokenListener;
		
		if(accessToken == null) {
			this.verifyTokenListener.onError(new ConnectionException("No token stored in the SharedPreferences"));
		}else {
			// Rebuilt here because AsyncVerifyToken reads config when it runs.
			buildStravaConfig();

			new AsyncVerifyToken().execute();
		}
	}
		
	@Override
	public void send(Object data, ExternalAPI.OnConnectionListener dataSendListener) {
		// send does not build config itself; if neither connect nor verifyToken has built it,
		// config is still null when AsyncSend runs.
		this.onDataSend = dataSendListener;
		
		new AsyncSend().execute(data);
	}
	
	/**
	 * Send raw data to the distant API<br>
	 * <br>
	 * <b>The raw data is converted to a file, which {@link com.sweetzpot.stravazpot.upload.api.UploadAPI UploadAPI} sends to Strava</b>
	 * 
	 * @see APIDataAdapter 
	 * @see APIDataBuilder
	 * @see APIDataConverter 
	 */
	private class AsyncSend extends AsyncTask<Object, Void, AsyncTaskResult<UploadStatus>>{

    @Override
		protected AsyncTaskResult<UploadStatus> doInBackground(Object... params) {
			AsyncTaskResult<UploadStatus> result = new AsyncTaskResult<>();
			UploadStatus status;
			File file = null;
			APIActivity activity;
			
			try {
				// Data moves through three steps: the adapter turns it into an APIActivity, the
				// builder renders it as text (GPX when that type is set), and the converter writes
				// it to a File. An exception in any step, casts included, lands in the result's
				// error.
				activity = dataAdapter.toAPIActivity(params[0]);
				String data = dataBuilder.buildData(activity);
				
				dataConverter.init(data);
				file = (File) dataConverter.get();
				
				status = new UploadAPI(config)
					  	  .uploadFile(file)
						  .withDataType((DataType)dataTypeSender.getSpecificType(dataType))
						  .withActivityType((UploadActivityType)activityType.get(activity.getType()))
						  .withName(activity.getName())
						  .withDescription("")
						  .isPrivate(false)
						  .hasTrainer(false)
						  .isCommute(false)
						  .withExternalID(((APIDataConverterFile)dataConverter).getFileName())
						  .execute();
				
				result.setResult(status);
				
				// Reached only when the upload returns without throwing.
				dataConverter.clean();
			}catch (Exception e) {
				result.setError(e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<UploadStatus> result) {
			super.onPostExecute(result);
				
			sendResponse(result);
		}
	}
	
	/**
	 * Send request auth data
	 */
	private class RetrieveAccessTokenTask extends AsyncTask<StravaAuthData, Void, AsyncTaskResult<LoginResult>>{

        /**
         * Ask for access token to the distant API
         */
        @Override
        protected AsyncTaskResult<LoginResult> doInBackground(StravaAuthData... params) {
			
			AsyncTaskResult<LoginResult> result = new AsyncTaskResult<>();
			
			// checkAuthData must pass before any request is made. For example, if setAuthCode was
			// never called, code is null and the task returns an error without contacting Strava.
			if(params.length > 0 && checkAuthData(params[0])) {
				StravaAuthData data = params[0];
				
				AuthenticationConfig config = null;
				if(DEBUG) {
					config = AuthenticationConfig.create()
					.debug()
					.build();
				}else {
					config = AuthenticationConfig.create()
					.build();
				}
					
				// As in the other tasks, a failed exchange is reported through the result.
				try {
					// Trades the client id, the client secret and the authorization code for a
					// LoginResult holding the access token.
					LoginResult loginResult = new AuthenticationAPI(config)
					.getTokenForApp(AppCredentials.with(data.getClientId(), data.getClientSecret()))
					.withCode(data.getCode())
					.execute();
									
					result.setResult(loginResult);
				}catch (Exception e) {
					result.setError(e);
				}
			}else {
				result.setError(new ConnectionException("Datas for authentification are incomplete or missing"));
			}
			
			return result;
		}
	
		
		@Override
		protected void onPostExecute(AsyncTaskResult<LoginResult> result) {
			
			retrieveAccessTokenResponse(result);
		}
	}
	
	/**
	 * Verify token to make a request on the distant API
	 */
	private class AsyncVerifyToken extends AsyncTask<Void, Void, AsyncTaskResult<Athlete>>{

		@Override
		protected AsyncTaskResult<Athlete> doInBackground(Void... params) {
			AsyncTaskResult<Athlete> result = new AsyncTaskResult<>();
			
			try {		
				result.setResult(new AthleteAPI(config)
			    .retrieveCurrentAthlete()
			    .execute());
		    }catch(Exception e) {
		    	result.setError(e);
		    }
		
			return result;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Athlete> result) {
			super.onPostExecute(result);
		
			verifyTokenResponse(result);
		}
	}

	/**
	 * Response from {@link RetrieveAccessTokenTask RetrieveAccessTokenTask}
	 */
	private void retrieveAccessTokenResponse(AsyncTaskResult<LoginResult> result) {
		// Only the presence of a result is checked, and any error the task recorded is replaced by
		// a generic "Unknown error".
		if(result.getResult() != null) {
			this.loginResult = result.getResult();
			
			setAccessToken(this.loginResult.getToken().toString());
			connectionValid = true;
			
			storeAccessToken();
			
			if(DEBUG) Log.d(TAG, "Connection success, token retrieved");
			
			// The config is rebuilt before onSuccess fires, so a send started from the listener
			// finds it ready.
			buildStravaConfig();
			
			if(onConnectionListener != null) onConnectionListener.onSuccess();
		}else {
			if(DEBUG) Log.d(TAG, "Error while try to retrieve token from Strava : AsyncTaskResult is null");
			if(onConnectionListener != null) onConnectionListener.onError(new ConnectionException("Unknown error"));
		}
	}
	
	
	/**
	 * Response from {@link AsyncSend AsyncSend}
	 */
	private void sendResponse(AsyncTaskResult<UploadStatus> result) {
		if(onDataSend != null) {
			// The returned UploadStatus is not inspected; success means only that no exception was
			// thrown.
			if(result.getError() == null) {
				onDataSend.onSuccess();
			}else {		
				onDataSend.onError(new ConnectionException("Error while transferring data : " + result.getError().getMessage()));
			}
		}
	}

	/**
	 * Response from {@link AsyncVerifyToken AsyncVerifyToken}
	 */
	private void verifyTokenResponse(AsyncTaskResult<Athlete> result) {
		// Any failure to fetch the current athlete is reported as an invalid token, but the stored
		// token is discarded only when Strava answered; a network error keeps it.
		if(result.getResult() != null && result.getError() == null) {
			verifyTokenListener.onSuccess();
		}else {
			// A null athlete with no error also takes this branch and discards the token, while an
			// error caused by an IOException keeps it.
			if(result.getError() == null || !(result.getError().getCause() instanceof IOException)) {
				accessToken = null;

				removeAccessToken();
			}
			
			verifyTokenListener.onError(new ConnectionException("The token stored is different from the distant token."));
		}
	}
	
	/**
	 * Set up AuthenticationCode
	 */
	public void setAuthCode(String code) {
		authData.setCode(code);
	}

	/**
	 * Set up client id
	 */
	public void setClientId(int id) {
		authData.setClientId(id);
	}
	
	/**
	 * Set up client secret
	 */
	public void setClientSecret(String clientSecret) {
		authData.setClientSecret(clientSecret);
	}

	/**
	 * Check authData integrity
	 */
	private boolean checkAuthData(StravaAuthData authData) {

		// A client id of 0 counts as unset, as does a null secret or code.
		return (authData.getClientId() != 0 && authData.getClientSecret() != null && authData.getCode() != null);
	}

	@Override
	public void removeConnectionData() {
		super.removeConnectionData();

		// Cleared after the parent clears its data, so buildStravaConfig must run again before the
		// next verify or send.
		config = null;
	}

	@Override
	protected String getStoredNameToken() {
		// Key under which this API's token is stored and loaded.
		return "TokenStrava";
	}
}
