/*
 * Saves and reads two strings, an access token and a session cookie, in one private
 * SharedPreferences file. Each accessor first calls init, which caches the preferences and a
 * single shared Editor in static fields, so only the first Context passed is ever used to open
 * them.
 */
package com.pririlio.onconnect.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static final String PREFERENCE_NAME = "pririlio_preference";
    private static SharedPreferences mPref;

    private static final String KEY_PRIRILIO_ACCESS_TOKEN = "access_token";

    private static SharedPreferences.Editor mEditor;

    private static final String PLAY_SESSION_COOKIE = "play_store";

    public static void setPririlioAccessToken(Context context, String accessToken){
        init(context);
        mEditor.putString(KEY_PRIRILIO_ACCESS_TOKEN, accessToken);
        // apply updates the in-memory values at once and writes to disk in the background.
        mEditor.apply();
    }

    public static String getPririlioAccessToken(Context context){
        init(context);
        return mPref.getString(KEY_PRIRILIO_ACCESS_TOKEN, null);
    }

    public static void setPlaySessionCookie(Context context, String playSessionCookie){
        init(context);
        mEditor.putString(PLAY_SESSION_COOKIE, playSessionCookie);
        mEditor.apply();
    }

    public static String getPlaySessionCookie(Context context){
        init(context);
        return mPref.getString(PLAY_SESSION_COOKIE, null);
    }

    private static void init(Context context){
        if(mPref == null){
            // Mode 0 is Context.MODE_PRIVATE.
            mPref = context.getSharedPreferences(PREFERENCE_NAME, 0);
        }
        if(mEditor == null){
            mEditor = mPref.edit();
        }
    }

}
