package com.pririlio.onconnect.apiexternal.builder;

import android.content.Context;

import com.pririlio.onconnect.apiexternal.ExternalAPIStrava;
import com.pririlio.onconnect.apiexternal.data.model.APIActivityTypeStrava;
import com.pririlio.onconnect.apiexternal.data.type.APIDataTypeSenderStrava;
import com.pririlio.onconnect.apiexternal.exceptions.APIBuilderException;

/**
* Use this builder to create an instance of {@link ExternalAPIStrava}.
* <br>{@link APIStravaBuilder#setClientID(int) setClientId} and {@link APIStravaBuilder#setClientSecret(String) setClientSecret} need to be set.
* <br>{@link APIStravaBuilder#setContext(Context) Context} need to be set.
*
* To make it more readable, it is recommended to use method call in the following order :<br>
* setClientId, setClientSecret, setContext and build
*/
public class APIStravaBuilder extends APIBuilder<APIStravaBuilder, ExternalAPIStrava> {

	private int clientID;
	private String clientSecret;

    /**
     * Create an instance of APIStravaBuilder.
     * setup dataTypeSender and activityType
     *
     * @param context
     */
	public APIStravaBuilder(Context context) {
		this.context = context;
		// Strava-specific sender and activity types are installed here so that setDataType and the
		// upload can resolve Strava values.
		this.dataTypeSender = new APIDataTypeSenderStrava();
		this.activityType = new APIActivityTypeStrava();
	}

	public APIStravaBuilder setClientID(int clientID) {
		this.clientID = clientID;
		return this;
	}

	public int getClientID() {
		return this.clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public APIStravaBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	@Override
	public ExternalAPIStrava build() throws APIBuilderException {
		// The client id and secret are read here; left unset they stay 0 and null, and the
		// code-based connection is then refused by checkAuthData.
		return new ExternalAPIStrava(this);
	}

	@Override
	public APIStravaBuilder returnThis() {
		return this;
	}
}
