/*
 * Stores app-wide and per-user settings in Android SharedPreferences through one shared instance.
 * load opens a single app-wide file and loadUserPref opens a file named after the user's ldid;
 * most getters and setters use the per-user file, so it must be opened before they are called.
 * Lists such as preferred sports and device history are stored as a count key plus numbered slot
 * keys. Device and weight records are spread over groups of prefixed keys, and the token and
 * cookie accessors pass the last context given to this class on to PrefUtils.
 */
package com.pririlio.onconnect.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Both file handles stay null until load or loadUserPref runs; per-user methods without their own
 * null check throw NullPointerException when the user file is not open.
 */
public class PreferenceManager {
    /**
     * Log tag for {@link PreferenceManager}.
     */
    private static final String TAG = PreferenceManager.class.getSimpleName();
    /**
     * App-wide file opened by load; it holds only the first-launch and popup keys, which therefore
     * survive switching users.
     */
    private SharedPreferences mPrefs;
    /**
     * Per-user file opened by loadUserPref and set back to null by closeUserPref; loading another
     * user swaps every per-user value at once.
     */
    private SharedPreferences mPrefsUser;
    /**
     * Last context passed to load or loadUserPref; the PrefUtils accessors use it, so one of those
     * calls must come first.
     */
    private Context mContext;
    private static PreferenceManager mInstance;

    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_DELETE_AUTO = "delete_auto";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FROM_DISCONNECT = "fromDisconect";
    private static final String KEY_DATE_LAST_FASTFIX_UPDATE = "dateLastFastFixUpdate";
    private static final String KEY_PREFERED_SPORT_COUNT = "preferedSportCount";
    private static final String KEY_LAST_SYNCHRO_TIME = "timeLastSynchro";
    private static final String KEY_OS700_SYNCHRO_NB = "KEY_OS700_SYNCHRO_NB";
    private static final String KEY_OS700_RATE_DONE = "OS700_RATE_DONE";
    private static final String KEY_OS700_RATE_CANCEL_NB = "OS700_RATE_CANCEL_NB";
    private static final String KEY_OS700_RATE_CANCEL_DATE = "OS700_RATE_CANCEL_DATE";
    private static final String KEY_OS700_SHOW_RATE_DIALOG = "KEY_OS700_SHOW_RATE_DIALOG";
    private static final String KEY_DKTC_POPUP_FIRST_LAUNCH = "KEY_DKTC_POPUP_FIRST_LAUNCH";
    private static final String KEY_DKTC_POPUP_LAST_DISPLAY= "KEY_DKTC_POPUP_LAST_DISPLAY";

    private static final String KEY_SHOW_FIRST_HOME = "showFirstHome";
    private static final String KEY_SHOW_FIRST_ONMOVE = "showFirstOnMove";
    private static final String KEY_SHOW_FIRST_SCALE_700 = "showFirstScale700";
    private static final String KEY_FIRST_WEIGHT = "firstWeight";

    private PreferenceManager() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; it holds no file
     * until load or loadUserPref is called.
     */
    public static PreferenceManager getInstance() {
        if (mInstance == null) {
            mInstance = new PreferenceManager();
        }
        return mInstance;
    }
    /**
     * Loads the application-wide preferences.
     */
    public void load(Context context) {
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE; calling load again simply reopens the same named file.
        mPrefs = mContext.getSharedPreferences("pririlio_preference", 0);
    }
    public void loadUserPref(@NonNull Context context, @NonNull GUser user){
        mContext = context;
        // If user is null, mPrefsUser keeps whatever file was open before, possibly a previous
        // user's or null.
        if(mContext != null){
            if(user != null){
                // Each user gets a separate file, e.g. ldid 42 opens pririlio_preference_42.
                mPrefsUser = mContext.getSharedPreferences("pririlio_preference_" + user.getLdid(), 0);
            } else {
                Log.d(TAG, "No user defined");
            }
        }
    }
    /**
     * Both arguments are ignored; after this, per-user calls without a null check throw until
     * loadUserPref runs again.
     */
    public void closeUserPref(Context context, GUser user){
        mPrefsUser = null;
    }

    /**
     * Unlike the other per-user methods, this one opens the user file itself; the ids come back
     * ordered by ascending stored occurrence count, and an empty list when the count is 0.
     */
    public List<Integer> getPreferedSport(Context context, GUser user){
        loadUserPref(context, user);
        List<Integer> result = new ArrayList<>();

        int count = mPrefsUser.getInt(KEY_PREFERED_SPORT_COUNT, 0);
        if(count>0){
            // Each row holds [sportId, occurrence]; a slot whose stored id is negative leaves its
            // row with null entries.
            Integer[][] sportPairs = new Integer[count][2];
            for(int i=0; i<count;i++){
                int idSport = mPrefsUser.getInt("prefSportId"+i, -1);
                int occur = mPrefsUser.getInt("prefSportOcc"+i, -1);
                if(idSport>=0){
                    sportPairs[i][0]=idSport;
                    sportPairs[i][1]=occur;

                }
            }
            // Example: slot 0 {id 4, occ 3} and slot 1 {id 9, occ 1} sort to ids 9 then 4; rows
            // with a null or negative count are placed after the valid ones.
            Arrays.sort(sportPairs, new OccurrenceComparator());
            for(int i=0; i<count;i++) {
                result.add(sportPairs[i][0]);
            }
        }
        return result;
    }
    /**
     * Orders rows by their second element, smallest first, and puts any row lacking a non-negative
     * count after rows that have one.
     */
    private class OccurrenceComparator implements Comparator<Integer[]>{

        @Override
        public int compare(Integer[] o1, Integer[] o2) {

            if(o1.length > 1 && o1[1] != null && o1[1] >= 0){
                if(o2.length > 1 && o2[1] != null && o2[1] >= 0){
                    return o1[1].compareTo(o2[1]);
                } else {
                    return -1;
                }
            } else {
                return 1;
            }
        }
    }

    /**
     * Increments the count of an already listed sport or appends it with count 1. Example: slots
     * {5, occ 3} and {7, occ 1}; adding 7 writes occ 2 to slot 1, adding 9 writes {9, occ 1} to
     * slot 2 and raises the count to 3.
     */
    public void addNewSportPrefered(int idSport){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        int count = mPrefsUser.getInt(KEY_PREFERED_SPORT_COUNT, 0);

        if(count>0){
            boolean update=false;
            int occur=1;
            int indexUpdate=-1;
            // The whole list is scanned; if the id sits in several slots, the last matching slot
            // is the one updated.
            for(int i=0; i<count;i++){
                if(idSport == mPrefsUser.getInt("prefSportId"+i, -1)){
                    occur = mPrefsUser.getInt("prefSportOcc"+i, 0);
                    occur++;
                    update=true;
                    indexUpdate = i;
                }
            }
            // A new id takes index count, the first free slot, and the count key grows by one in
            // the same edit.
            if(!update) {
                editor.putInt(KEY_PREFERED_SPORT_COUNT, count + 1);
                indexUpdate=count;
            }
            editor.putInt("prefSportId" + indexUpdate,idSport);
            editor.putInt("prefSportOcc" + indexUpdate, occur);
        }else{
            editor.putInt(KEY_PREFERED_SPORT_COUNT, 1);
            editor.putInt("prefSportId" + "0",idSport);
            editor.putInt("prefSportOcc" + "0", 1);
        }
        editor.apply();
    }
    /**
     * Only the count is reset; the old slot keys stay but are ignored by readers, which loop up to
     * the count, and are overwritten as sports are added again from slot 0.
     */
    public void clearPreferedSport(){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putInt(KEY_PREFERED_SPORT_COUNT, 0);
        editor.apply();
    }

    /**
     * One default sport is kept per device type; -1 means none has been saved.
     */
    public int getDefautSportId(int deviceType){
        return mPrefsUser.getInt("preferedSportDev_"+deviceType, -1);
    }

    public void setDefautSportId(int deviceType, int idSport){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putInt("preferedSportDev_"+deviceType, idSport);
        editor.apply();
    }

    /**
     * Returns device ids in the order they were added; a slot holding -1 or missing is skipped.
     */
    public List<Integer> getLastDeviceList(){
        List<Integer> result = new ArrayList<>();
        int count = mPrefsUser.getInt("historyLastDevice", 0);
        if(count>0){
            for (int i = 0; i< count; i++) {
                int idDevice = mPrefsUser.getInt("history" + i, -1);
                if (idDevice != -1) {
                    result.add(idDevice);
                }
            }
        }
        return result;
    }
    /**
     * Appends at slot count without looking for duplicates, so the same device id can appear
     * several times.
     */
    public void addNewDeviceHistory(int idDevice){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        int count = mPrefsUser.getInt("historyLastDevice", 0);
        if(count>0) {
            editor.putInt("historyLastDevice", count+1);
            editor.putInt("history"+count, idDevice);
        }else{
            editor.putInt("historyLastDevice", 1);
            editor.putInt("history0", idDevice);
        }
        editor.apply();
    }
    /**
     * Like clearPreferedSport, only the count is reset and the old slot keys are left in place.
     */
    public void clearHistoryDevice(){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putInt("historyLastDevice", 0);
        editor.apply();
    }

    /**
     * Key pattern is t<id>_nProtocolName; returns null when nothing was saved for that id.
     */
    public String getProtocolForLastDevice(int id){
        String result = null;
        if(mPrefsUser.getString("t"+id+"_nProtocolName", null) != null){
            result = mPrefsUser.getString("t"+id+"_nProtocolName", null);
        }
        return result;
    }
    public void saveProtocolForLastDevice(int id, String name){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putString("t"+id+"_nProtocolName", name);
        editor.apply();
    }
    public void clearProtocolForLastDevice(int id){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.remove("t"+id+"_nProtocolName");
        editor.apply();
    }
    /**
     * Same key pattern as the protocol, with the suffix _nConnectivityName; null when unset.
     */
    public String getConnectivityForLastDevice(int id){
        String result = null;
        if(mPrefsUser.getString("t"+id+"_nConnectivityName", null) != null){
            result = mPrefsUser.getString("t"+id+"_nConnectivityName", null);
        }
        return result;
    }
    public void saveConnectivityForLastDevice(int id, String name){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putString("t"+id+"_nConnectivityName", name);
        editor.apply();
    }
    public void clearConnectivityForLastDevice(int id){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.remove("t"+id+"_nConnectivityName");
        editor.apply();
    }

    /**
     * Rebuilds a device from the t<id>_n keys; the name key marks that a record exists, so the
     * result is null when the user file is closed or no name is stored.
     */
    public GDeviceInfo getLastDevice(int id){
        GDeviceInfo result = null;
        if(mPrefsUser !=null && mPrefsUser.getString("t"+id+"_nName", null) != null){
            result = new GDeviceInfo();
            result.setDeviceName(mPrefsUser.getString("t"+id+"_nName", ""));
            // The broadcast list always gets exactly one entry: the stored broadcast, or the
            // device name when the broadcast is empty or missing.
            if(mPrefsUser.getString("t"+id+"_nBroadcast", "").equals("")){
                String brodcast = mPrefsUser.getString("t"+id+"_nName", "");
                List<String> mDeviceBroadcastList = new ArrayList<>();
                mDeviceBroadcastList.add(brodcast);
                result.setDeviceBroadcast(mDeviceBroadcastList);
            } else {
                String brodcast = mPrefsUser.getString("t"+id+"_nBroadcast", "");
                List<String> mDeviceBroadcastList = new ArrayList<>();
                mDeviceBroadcastList.add(brodcast);
                result.setDeviceBroadcast(mDeviceBroadcastList);
            }
            result.setFirmwareVersion(mPrefsUser.getString("t"+id+"_nFirmwareVersion", ""));
            result.setFirmwareVersionId(mPrefsUser.getString("t"+id+"_nFirmwareVersionId", ""));
            // getString throws ClassCastException when the key holds a non-string value, so a
            // model stored as an int is read with getInt and turned into text, e.g. 3 becomes "3".
            try {
                result.setModel(mPrefsUser.getString("t" + id + "_nModel", ""));
            }catch (Exception e){
                result.setModel(mPrefsUser.getInt("t" + id + "_nModel", -1) + "");
            }
            result.setModelId(mPrefsUser.getString("t"+id+"_nModelId", ""));
            result.setSerialNumber(mPrefsUser.getString("t"+id+"_nSerialNumber", ""));
            result.setMACAddress(mPrefsUser.getString("t"+id+"_nMacAddress", ""));
            result.setLastFirmware(mPrefsUser.getBoolean("t"+id+"_nLastFirmware", false));
            result.setPassword(mPrefsUser.getString("t"+id+"_nPassword", ""));
        }
        return result;
    }
    /**
     * Precondition: device.getDeviceBroadcast() must contain at least one entry, since only its
     * first element is stored; all fields go into one editor and are applied asynchronously.
     */
    public void saveLastDevice(int id, GDeviceInfo device){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putString("t"+id+"_nName", device.getDeviceName());
        editor.putString("t"+id+"_nBroadcast", device.getDeviceBroadcast().get(0));
        editor.putString("t"+id+"_nFirmwareVersion", device.getFirmwareVersion());
        editor.putString("t"+id+"_nFirmwareVersionId", device.getFirmwareVersionId());
        editor.remove("t"+id+"_nModel");
        editor.putString("t"+id+"_nModel", device.getModel());
        editor.putString("t"+id+"_nModelId", device.getModelId());
        editor.putString("t"+id+"_nSerialNumber", device.getSerialNumber());
        editor.putString("t"+id+"_nMacAddress", device.getMACAddress());
        editor.putBoolean("t"+id+"_nLastFirmware", device.isLastFirmware());
        editor.putString("t"+id+"_nPassword", device.getPassword());
        editor.apply();
    }
    /**
     * Removing the name makes getLastDevice return null for this id; the broadcast, protocol and
     * connectivity keys are not touched here, and the latter two have their own clear methods.
     */
    public void clearLastDevice(int id){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.remove("t"+id+"_nName");
        editor.remove("t"+id+"_nFirmwareVersion");
        editor.remove("t"+id+"_nFirmwareVersionId");
        editor.remove("t"+id+"_nModel");
        editor.remove("t"+id+"_nModelId");
        editor.remove("t"+id+"_nSerialNumber");
        editor.remove("t"+id+"_nMacAddress");
        editor.remove("t"+id+"_nLastFirmware");
        editor.remove("t"+id+"_nPassword");
        editor.apply();
    }

    /**
     * This flag, remember-me and from-disconnect go through getBoolean and setBoolean, so they
     * live in the per-user file and default to false.
     */
    public boolean isDeleteAuto() {
        return getBoolean(KEY_DELETE_AUTO, false);
    }

    public void setDeleteAuto(boolean deleteAuto) {
        setBoolean(KEY_DELETE_AUTO, deleteAuto);
    }

    /**
     * Read from the app-wide file and true until setFirstLaunch(false) is stored.
     */
    public boolean isFirstLaunch() {
        return mPrefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
        editor.apply();
    }
    public boolean isRememberMyChoice() {
        return getBoolean(KEY_REMEMBER_ME, false);
    }

    public void setRememberMyChoice(boolean rememberMyChoice) {
        setBoolean(KEY_REMEMBER_ME, rememberMyChoice);
    }
    public boolean isFromDisconnect() {
        return getBoolean(KEY_FROM_DISCONNECT, false);
    }

    public void setFromDisconnect(boolean fromDisconnect) {
        setBoolean(KEY_FROM_DISCONNECT, fromDisconnect);
    }

    /**
     * The token is stored by PrefUtils through mContext, not in either file opened here.
     */
    public String getPririlioAccessToken() {
        return PrefUtils.getPririlioAccessToken(mContext);
    }

    public void setPririlioAccessToken(String token) {
        PrefUtils.setPririlioAccessToken(mContext, token);
    }
    /**
     * -1 means no synchronisation time has been saved for this user.
     */
    public long getLastTimeSynchro() {
        return mPrefsUser.getLong(KEY_LAST_SYNCHRO_TIME, -1);
    }

    public void setLastTimeSynchro(long time) {
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putLong(KEY_LAST_SYNCHRO_TIME, time);
        // commit writes synchronously, so the time is on disk before the method returns, unlike
        // the apply calls used elsewhere.
        editor.commit();
    }

    /**
     * Both helpers work on the per-user file only.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        return mPrefsUser.getBoolean(key, defaultValue);
    }

    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The cookie, like the token, is kept by PrefUtils through mContext.
     */
    public String getPlaySessionCookie() {
        return PrefUtils.getPlaySessionCookie(mContext);
    }

    public void setPlaySessionCookie(String cookie) {
        PrefUtils.setPlaySessionCookie(mContext, cookie);
    }

    /**
     * A stored 0 is treated as unset and gives null, so a date of exactly the epoch also reads
     * back as null.
     */
    public Date getDateLastUpdateFastFix() {
        long timeDate = mPrefsUser.getLong(KEY_DATE_LAST_FASTFIX_UPDATE, 0);

        if(timeDate==0) {
            return null;
        }else{
            return new Date(timeDate);
        }
    }

    /**
     * dateCalendar must be non-null; its epoch milliseconds are stored.
     */
    public void setDateLastUpdateFastFix(Date dateCalendar) {
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putLong(KEY_DATE_LAST_FASTFIX_UPDATE, dateCalendar.getTime());
        editor.apply();
    }

    /**
     * Returns true when the user file is closed, the key is missing or the read throws; only a
     * stored false gives false.
     */
    public boolean isShowFirstHome() {
        try {
            if (mPrefsUser == null) {
                Log.e(TAG, "mPrefsUser is null");
                return true;
            }
            Boolean value = mPrefsUser.getBoolean(KEY_SHOW_FIRST_HOME, true);
            if (value != null) return value;
        } catch (Exception e){
            Log.e(TAG,e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Does nothing when no user file is open.
     */
    public void setShowFirstHome(boolean show) {
        if (mPrefsUser != null) {
            SharedPreferences.Editor editor = mPrefsUser.edit();
            editor.putBoolean(KEY_SHOW_FIRST_HOME, show);
            editor.apply();
        }
    }

    /**
     * Like the first-home flag, this and the following first-time flags default to true until
     * false is stored, but they need the user file open.
     */
    public boolean isShowFirstOnMove() {
        return mPrefsUser.getBoolean(KEY_SHOW_FIRST_ONMOVE, true);
    }

    public void setShowFirstOnMove(boolean show) {
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putBoolean(KEY_SHOW_FIRST_ONMOVE, show);
        editor.apply();
    }
    public boolean isShowFirstScale700() {
        return mPrefsUser.getBoolean(KEY_SHOW_FIRST_SCALE_700, true);
    }

    public void setShowFirstScale700(boolean show) {
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putBoolean(KEY_SHOW_FIRST_SCALE_700, show);
        editor.apply();
    }

    public boolean isFirstWeight(){
        return mPrefsUser.getBoolean(KEY_FIRST_WEIGHT, true);
    }

    public void setFirstWeight(boolean firstWeight){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putBoolean(KEY_FIRST_WEIGHT, firstWeight);
        editor.apply();
    }

    /**
     * Returns an empty string when the user file is closed, no profile is saved or the read
     * throws.
     */
    public String getOnScaleProfilUser() {
        try {
            if (mPrefsUser == null) {
                Log.e(TAG, "mPrefsUser is null");
                return "";
            }
            if (mPrefsUser.getString("weight_nProfil", null) != null) {
                return mPrefsUser.getString("weight_nProfil", null);
            }
        } catch (Exception e){
            Log.e(TAG,e.toString());
            e.printStackTrace();
        }
        return "";
    }
    public void saveOnScaleProfilUser(String profilUser) {
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putString("weight_nProfil", profilUser);
        editor.apply();
    }


    /**
     * Only one weight is kept per user; a non-zero weight_nDate marks that it exists, otherwise
     * null is returned, and the remaining fields fall back to 0 when missing.
     */
    public Weight getLastWeight(){
        Weight result = null;
        if(mPrefsUser.getLong("weight_nDate", 0) != 0){
            result = new Weight();
            result.setDate(new Date(mPrefsUser.getLong("weight_nDate", 0)));
            result.setmBasalMetabolism(mPrefsUser.getFloat("weight_nBasalMetabolism", 0));
            result.setmBodyFatRatio(mPrefsUser.getFloat("weight_nBodyFatRatio", 0));
            result.setmBodyWaterRatio(mPrefsUser.getFloat("weight_nBodyWaterRatio", 0));
            result.setmBoneDensity(mPrefsUser.getFloat("weight_nBoneDensity", 0));
            result.setmMuscleMassRatio(mPrefsUser.getFloat("weight_nMuscleMassRatio", 0));
            result.setmVisceralFatLevel(mPrefsUser.getFloat("weight_nVisceralFatLevel", 0));
            result.setmWeight(mPrefsUser.getFloat("weight_nWeight", 0));
            result.setmUserId(mPrefsUser.getInt("weight_nUserId", 0));
        }
        return result;
    }
    /**
     * weight.getDate() must be non-null; each call overwrites the previously stored weight.
     */
    public void saveLastWeight(Weight weight){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putLong("weight_nDate", weight.getDate().getTime());
        editor.putFloat("weight_nBasalMetabolism", weight.getmBasalMetabolism());
        editor.putFloat("weight_nBodyFatRatio", weight.getmBodyFatRatio());
        editor.putFloat("weight_nBodyWaterRatio", weight.getmBodyWaterRatio());
        editor.putFloat("weight_nBoneDensity", weight.getmBoneDensity());
        editor.putFloat("weight_nMuscleMassRatio", weight.getmMuscleMassRatio());
        editor.putFloat("weight_nVisceralFatLevel", weight.getmVisceralFatLevel());
        editor.putFloat("weight_nWeight", weight.getmWeight());
        editor.putInt("weight_nUserId", weight.getmUserId());
        editor.apply();
    }
    /**
     * The weight keys are not scoped by id, so this removes the single stored weight whatever id
     * is passed.
     */
    public void clearLastWeight(int id){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.remove("weight_nDate");
        editor.remove("weight_nBasalMetabolism");
        editor.remove("weight_nBodyFatRatio");
        editor.remove("weight_nBodyWaterRatio");
        editor.remove("weight_nBoneDensity");
        editor.remove("weight_nMuscleMassRatio");
        editor.remove("weight_nVisceralFatLevel");
        editor.remove("weight_nWeight");
        editor.remove("weight_nUserId");
        editor.apply();
    }

    /**
     * Sets the show-rate flag and then increments the success counter, each in its own apply, e.g.
     * 2 becomes 3.
     */
    public void saveOS700SynchroSuccess(){
        saveShowRateDialog(true);
        int nbThreeOCportMeasureSuccess = mPrefsUser.getInt(KEY_OS700_SYNCHRO_NB, 0);
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putInt(KEY_OS700_SYNCHRO_NB, (nbThreeOCportMeasureSuccess+1));
        editor.apply();
    }
    /**
     * Resetting to 0 makes the counter count consecutive successes: three successes, a failure,
     * then one success leaves 1.
     */
    public void saveOS700SynchroFailure(){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putInt(KEY_OS700_SYNCHRO_NB, 0);
        editor.apply();
    }
    public int getOS700SucessfulSynchroNumber(){
        return mPrefsUser.getInt(KEY_OS700_SYNCHRO_NB, 0);
    }
    public void saveRateOS700Done(){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putBoolean(KEY_OS700_RATE_DONE, true);
        editor.apply();
    }
    /**
     * false until saveRateOS700Done has been called for this user.
     */
    public Boolean getRateOS700Done(){
        return mPrefsUser.getBoolean(KEY_OS700_RATE_DONE, false);
    }
    /**
     * Stores the current wall-clock time in milliseconds.
     */
    public void saveRateCancelDate(){
        Calendar c = Calendar.getInstance();
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putLong(KEY_OS700_RATE_CANCEL_DATE, c.getTimeInMillis());
        editor.apply();
    }
    /**
     * 0 means the user never cancelled.
     */
    public  long getLastRateCancelDate(){
        return mPrefsUser.getLong(KEY_OS700_RATE_CANCEL_DATE, 0);
    }

    /**
     * Increments the cancel count; nothing in this class resets it.
     */
    public void saveRateCancelClicked(){
        int nbrate = mPrefsUser.getInt(KEY_OS700_RATE_CANCEL_NB, 0);
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putInt(KEY_OS700_RATE_CANCEL_NB, (nbrate+1));
        editor.apply();
    }
    public int getLastRateCancelNB(){
        return mPrefsUser.getInt(KEY_OS700_RATE_CANCEL_NB, 0);
    }

    public void saveShowRateDialog(boolean show){
        SharedPreferences.Editor editor = mPrefsUser.edit();
        editor.putBoolean(KEY_OS700_SHOW_RATE_DIALOG, show);
        editor.apply();
    }

    /**
     * Read-and-clear: returns the stored flag and resets it to false, so after a successful
     * synchronisation true is returned once and false after that.
     */
    public boolean getShowRateDialog(){
        boolean result = mPrefsUser.getBoolean(KEY_OS700_SHOW_RATE_DIALOG, false);
        saveShowRateDialog(false);
        return result;
    }

    /**
     * Popup settings live in the app-wide file, so they are shared by all users and require load;
     * the first-launch popup flag defaults to false.
     */
    public void setPopupFirstLaunch(boolean value){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_DKTC_POPUP_FIRST_LAUNCH, value);
        editor.apply();
    }
    public boolean getPopupFirstLaunch(){
        return mPrefs.getBoolean(KEY_DKTC_POPUP_FIRST_LAUNCH, false);
    }

    /**
     * The value is stored as given; its format is up to the callers, and the getter returns null
     * when unset.
     */
    public void setDKTCPopupLastDisplay(String value){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_DKTC_POPUP_LAST_DISPLAY, value);
        editor.apply();
    }
    public String getDKTCPopupLastDisplay(){
        return mPrefs.getString(KEY_DKTC_POPUP_LAST_DISPLAY, null);
    }
}
