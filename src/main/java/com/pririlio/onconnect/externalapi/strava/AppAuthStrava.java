/*
 * Runs a Strava OAuth authorization-code login through the AppAuth library. The constructor builds
 * the endpoint configuration, the authorization request and the AuthorizationService from app
 * resources and the server setting. startLoginStrava then opens the login page, and when it
 * finishes, the given activity is launched with an intent from which getAuthCode reads the code.
 * dispose should be called once the flow is over, since the AuthorizationService holds a browser
 * connection.
 */
package com.pririlio.onconnect.externalapi.strava;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.api.OnConnectAPI;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class AppAuthStrava {

    private static final String TAG = AppAuthStrava.class.getSimpleName();

    private Context mContext;
    public static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    private AuthorizationServiceConfiguration serviceConfig;
    private AuthorizationRequest authRequest;
    private AuthorizationService authService;
    private Intent complete;
    private Intent cancel;

    /**
     *
     * @param context Context
     * @param activity Activity for connection callback (on success connection, or on cancel)
     */
    public AppAuthStrava(Context context, Class activity) {
        mContext = context;
        // The endpoints are paths under the Strava address of the server setting. The third
        // argument is the registration endpoint; null means no dynamic client registration.
        String strava = OnConnectAPI.getConfig().getStravaURL();
        serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(strava + mContext.getString(R.string.authorization_endpoint_uri)),
                Uri.parse(strava + mContext.getString(R.string.token_endpoint_uri)),
                null);

        // Asks for response type "code", so the callback carries only an authorization code, which
        // still has to be exchanged at the token endpoint; this class does no such exchange.
        authRequest = new AuthorizationRequest.Builder(
                serviceConfig,
                mContext.getString(R.string.client_id),
                "code",
                Uri.parse(mContext.getString(R.string.redirect_uri)))
                .setScope(mContext.getString(R.string.authorization_scope))
                .build();
        authService = new AuthorizationService(mContext);
        // The complete and cancel intents are built the same way and point at the same activity
        // class; on success AppAuth attaches the response extras that getAuthCode looks for.
        complete = new Intent(mContext, activity);
        cancel = new Intent(mContext, activity);
    }

    //Start the authorization flow
    public void startLoginStrava() {
            authService.performAuthorizationRequest(
                    authRequest,
                            PendingIntent.getActivity(mContext, 0,
                            complete,
                            PendingIntent.FLAG_UPDATE_CURRENT),
                            PendingIntent.getActivity(mContext, 0,
                                    cancel,
                                    0)
            );
    }


    //Returns the authorization code from the callback intent, or null
    public String getAuthCode(Intent intent){
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException.fromIntent(intent);
        String accessCode = null;
        // A null response means the intent carries no authorization result, as after a cancel or
        // an error, and then null is returned.
        if (response != null && response.authorizationCode != null) {
            accessCode = response.authorizationCode;
            Log.d(TAG, "Auth : code received");
        }
        return accessCode;
    }
//Release the authorization service
    public void dispose(){
        authService.dispose();
    }
}
