/*
 * Serves as the base for clients of an outside API. Subclasses supply connect, verifyToken, send
 * and the key under which their access token is stored. The constructor copies every setting from
 * an APIBuilder and fails early when the builder has no Context. Tokens are kept in the private
 * SharedPreferences file "ExternalAPI" under the key from getStoredNameToken, so subclasses with
 * different keys keep separate tokens in the same file. setAccessToken saves a token, and
 * removeConnectionData clears the field, the validity flag and the stored entry together.
 */
package com.pririlio.onconnect.apiexternal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pririlio.onconnect.apiexternal.builder.APIBuilder;
import com.pririlio.onconnect.apiexternal.data.adapter.APIDataAdapter;
import com.pririlio.onconnect.apiexternal.data.builder.APIDataBuilder;
import com.pririlio.onconnect.apiexternal.data.converter.APIDataConverter;
import com.pririlio.onconnect.apiexternal.data.model.APIActivityType;
import com.pririlio.onconnect.apiexternal.data.type.APIDataTypeSender;
import com.pririlio.onconnect.apiexternal.exceptions.APIBuilderException;
import com.pririlio.onconnect.apiexternal.exceptions.ConnectionException;

public abstract class ExternalAPI<T> {
    private static final String TAG = ExternalAPI.class.getSimpleName();
    private static final String SHARED_PREFERENCES_NAME = "ExternalAPI";

    protected APIDataConverter dataConverter;
    protected APIDataAdapter dataAdapter;
    protected APIDataBuilder dataBuilder;
    protected Context mContext;
    protected OnConnectionListener onConnectionListener;
    protected boolean connectionValid;
    protected String accessToken;
    /**
     * This class never assigns this field or verifyTokenListener, so any value comes from
     * subclasses.
     */
    protected OnConnectionListener onDataSend;
    protected APIActivityType activityType;
    protected OnConnectionListener verifyTokenListener;
    protected APIDataTypeSender dataTypeSender;
    protected APIDataTypeSender.APIDataType dataType;
    /**
     * Only controls whether the token helpers log their outcome.
     */
    protected boolean DEBUG;

    public ExternalAPI(APIBuilder builder) throws APIBuilderException {
        this.mContext = builder.getContext();
        // The check runs before anything else, because every preference method below calls
        // mContext.getSharedPreferences.
        if(mContext == null) {
            throw new APIBuilderException("No context passed to the APIBuilder");
        }
        this.DEBUG = builder.isDebug();
        this.dataAdapter = builder.getDataAdapter();
        this.dataBuilder = builder.getDataBuilder();
        this.dataConverter = builder.getDataConverter();
        this.onConnectionListener = builder.getConnectionListener();
        this.activityType = builder.getActivityType();
        this.dataTypeSender = builder.getDataTypeSender();
        this.dataType = builder.getDataType();
    }

    public abstract void connect();

    public abstract void verifyToken(final OnConnectionListener listener);

    public abstract void send(final Object data, final OnConnectionListener listener);

    /**
     * Passes a null listener, so implementations of the two-argument send must accept null.
     */
    public void send(final Object data) {
        send(data, null);
    }

    /**
     * Setting null clears the field but leaves any earlier stored token in place, because
     * storeAccessToken skips null.
     */
    protected void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
        storeAccessToken();
    }

    public boolean isConnectionValid() {
        return connectionValid;
    }

    /**
     * connectionValid is set to false here, and nowhere in this class is it set to true.
     */
    public void removeConnectionData() {
        this.accessToken = null;
        connectionValid = false;
        removeAccessToken();
    }

    public void setOnConnectionListener(final OnConnectionListener onConnectionListener) {
        this.onConnectionListener = onConnectionListener;
    }

    protected void storeAccessToken() {
        if (accessToken != null) {
            final SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getStoredNameToken(), accessToken);
            // commit writes to disk synchronously on the calling thread, and its boolean result is
            // ignored.
            editor.commit();
            if (DEBUG) {
                Log.d(TAG, "Token successfully stored");
            }
        }
    }

    /**
     * Returns null when nothing is stored under this subclass's key. It only reads the token and
     * does not assign accessToken.
     */
    protected String loadAccessToken() {
        final SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String storedAccessToken = preferences.getString(getStoredNameToken(), null);
        if (DEBUG) {
            if (storedAccessToken != null) {
                Log.d(TAG, "Token successfully loaded");
            } else {
                Log.d(TAG, "No token stored");
            }
        }
        return storedAccessToken;
    }

    protected void removeAccessToken() {
        final SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(getStoredNameToken());
        editor.commit();
    }

    /**
     * Interface used to make callbacks from the connection.
     */
    public interface OnConnectionListener {

        void onSuccess();

        void onError(ConnectionException exception);
    }

    /**
     * The key must be the same across app launches, or loadAccessToken and removeAccessToken will
     * not find the token that storeAccessToken saved.
     */
    protected abstract String getStoredNameToken();
}
