/*
 * Owns one lazily built Google Analytics tracker and turns screen visits, page loads and device
 * events into hits. Activities call getDefaultTracker first, which also fills the
 * action-to-category map; onInScreen or onLoadStart then record a start time, and onOutScreen or
 * onLoadEnd send the elapsed milliseconds as a timing hit. Every timer shares the start field,
 * while screenStarts keeps at most one named start, from the latest onInScreen(String).
 * onCustomEvent builds an event with four device dimensions and a value chosen for each action.
 */
package com.pririlio.onconnect;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsApplication extends MultiDexApplication {

    /**
     * Screen names passed as idScreen; each one becomes both the screen name of a view hit and the
     * variable of its timing hit.
     */
    public static final String PAGE_NAME_CHOICE_LOGIN_OR_CREATE_ACCOUNT = "Choice login or create account";
    public static final String PAGE_NAME_LOGIN = "Login";
    public static final String PAGE_NAME_CREATE_ACCOUNT = "Create account";

    public static final String PAGE_NAME_ADD_PRODUCT = "Add or choice a new product";

    public static final String PAGE_NAME_SPLASHSCREEN = "Splashscreen";

    public static final String PAGE_NAME_DASHBOARD_NO_PRODUCT = "Dashboard no product";
    public static final String PAGE_NAME_DASHBOARD_MULTI_PRODUCT = "Dashboard multi products";
    public static final String PAGE_NAME_DASHBOARD_SCALE = "Dashboard Scale 700";
    public static final String PAGE_NAME_MY_BODY = "My body";
    public static final String PAGE_NAME_ACTIVITY_DETAIL = "Activity detail";
    public static final String PAGE_NAME_HISTORIC = "Historic";
    public static final String PAGE_NAME_STATISTIC = "Statistic";
    public static final String PAGE_NAME_DASHBOARD_ONMOVE = "Dashboard ONmove";

    public static final String PAGE_NAME_COMMUNITY = "Communauty";
    public static final String PAGE_NAME_MY_ACCOUNT = "My account";

    // ONmove pairing
    public static final String PAGE_NAME_ONMOVE_PAIRING_INSTRUCTIONS = "ONmove pairing: instructions";
    public static final String PAGE_NAME_ONMOVE_PAIRING_DETECTION = "ONmove pairing: detection device";
    public static final String PAGE_NAME_ONMOVE_PAIRING_DETECTION_FAILED = "ONmove pairing: detection device failed";

    // ONmove 
    public static final String PAGE_NAME_ONMOVE_SYNCHRO_RESEARCH = "ONmove synchro: research device";
    public static final String PAGE_NAME_ONMOVE_SYNCHRO_RESEARCH_FAILED = "ONmove synchro: research failed";
    public static final String PAGE_NAME_ONMOVE_TRANSFERT_ACTIVITIES = "ONmove: transfert activities";
    public static final String PAGE_NAME_ONMOVE_LIST_ACTIVITIES_FOUND = "ONmove: list of activities found";
    public static final String PAGE_NAME_ONMOVE_PREFERENCES = "ONmove preferences";

    // Scale 700 pairing
    public static final String PAGE_NAME_SCALE700_PAIRING_DETECTION = "Scale700 pairing: detection device";
    public static final String PAGE_NAME_SCALE700_PAIRING_DETECTION_FAILED = "Scale700 pairing: detection device failed";
    public static final String PAGE_NAME_SCALE700_PAIRING_WELCOME_MESSAGE = "Scale700 pairing: welcome message";
    public static final String PAGE_NAME_SCALE700_PAIRING_STEP1 = "Scale700 pairing: step1 naked feets";
    public static final String PAGE_NAME_SCALE700_PAIRING_STEP2 = "Scale700 pairing: step2 turn pairing ON";
    public static final String PAGE_NAME_SCALE700_PAIRING_ERASE_PROFIL = "Scale700 pairing: erase profil";
    public static final String PAGE_NAME_SCALE700_PAIRING_SELECT_PROFIL = "Scale700 pairing: select profil";
    public static final String PAGE_NAME_SCALE700_PAIRING_GET_FIRST_WEIGHT = "Scale700 pairing: get first weight";
    public static final String PAGE_NAME_SCALE700_PAIRING_GET_FIRST_WEIGHT_FAILED = "Scale700 pairing: get first weight failed";
    public static final String PAGE_NAME_SCALE700_PAIRING_GO_SCALE = "Scale700 pairing: go on the scale (first weight)";

    // Scale 700 synchro
    public static final String PAGE_NAME_SCALE700_WEIGHT_DETAILS = "Weight details";
    public static final String PAGE_NAME_SCALE700_SYNCHRO_GO_SCALE = "Scale700 synchro: go the Scale700 (synchro)";
    public static final String PAGE_NAME_SCALE700_SYNCHRO_GET_WEIGHT = "Scale700 synchro: get weight";
    public static final String PAGE_NAME_SCALE700_SYNCHRO_GET_WEIGHT_FAILED = "Scale700 synchro: get weight failed";
    public static final String PAGE_NAME_SCALE700_RATING = "Scale700 rating";    
    
    public static final String PAGE_NAME_SCALE700_NOTICE = "Notice Scale700";
    public static final String PAGE_NAME_SCALE700_VIDEOS = "Videos Scale700";
    public static final String PAGE_NAME_SCALE700_HELP = "Help Scale700";

    public static final String PAGE_NAME_SCALE700_TUTORIAL_STEP1 = "Turorial Scale700 step 1";
    public static final String PAGE_NAME_SCALE700_TUTORIAL_STEP2 = "Turorial Scale700 step 2";
    public static final String PAGE_NAME_SCALE700_TUTORIAL_STEP3 = "Turorial Scale700 step 3";
    public static final String PAGE_NAME_SCALE700_TUTORIAL_STEP4 = "Turorial Scale700 step 4";
    
    public static final String POPUP_DKTC = "Decathlon Connect popup";
    public static final String EXTERNAL_LINK_DKTC_STORE = "Decathlon Connect store link";

    // Time spent on the page (GAC)
    public static final String TIME_SPENT_ON_PAGE = "Time spent on the page";
    
    // Loading time of the web page (GAC)
    public static final String LOADING_TIME = "Loading time of the web page";
    
    // ANALYTICS - DIMENSIONS
    private String[] dimensions = {"UserAndroidModel", "PririlioProduct/FwVersion", "UserAndroidBrand", "OSVersion" };
    private String UserAndroidDevice;
    private String OSVersion;
    private String PririlioProduct;


    
    private String pageName = null;
    /**
     * Start of the current timer in elapsedRealtime milliseconds. It is written by onInScreen,
     * onLoadStart and the TRANSFER_SUCCESS branches, and every elapsed-time calculation reads it,
     * so a later start replaces an earlier one.
     */
    private Long start;
    
    
    /**
     * These indexes differ from the positions onCustomEvent uses, which sets dimension i+1 for
     * each entry of dimensions.
     */
    public static int OSVersionIndex = 1;
    public static int UserAndroidDeviceIndex = 2;
    public static int PririlioProductIndex = 3;    
    
    
    // ANALYTICS
    Map<String, Long> screenStarts = null;
    
    
    /** 
     * The set of google analytics events metrics
     * **/
    public enum EventsMetrics{
    	/**
    	 * The values are sent as the event value for pairing and for transfer failure;
    	 * TRANSFER_SUCCESS sends elapsed time instead of its value.
    	 */
    	PAIRING_SUCCESS(1,1),PAIRING_FAILURE(2,1),TRANSFER_SUCCESS(5,123),TRANSFER_FAILURE(6,1);
    	
    	private int index;
    	private double value;
    	private EventsMetrics(int index,double value){
    		this.index=index;
    		this.value = value;
    	}
    	
    	/**
    	 * Casting truncates the stored double toward zero, so 1 becomes 1L and a value such as 1.9
    	 * would be sent as 1.
    	 */
    	public Long getValue(){
    		return (long) this.value;
    	}
    }
    
    /**
     * The set of Google analytics events categories
     * **/
    public enum EventCategories{
    	/**
    	 * hmEventInfos stores name(), which here equals the category string, so the sent category
    	 * reads PAIRING or SYNCHRONIZATION.
    	 */
    	PAIRING("PAIRING"),SYNCHRONIZATION("SYNCHRONIZATION");
    	
    	private String category;
    	private EventCategories(String category){
    		this.category=category;
    	}
    }
    
    /** 
     * The set of Google analytics events actions
     * **/
    public enum EventActions{
    	
    	/**
    	 * Events are sent with name() as the action, such as PAIRING_SUCCESS, not with the
    	 * readable text held in action.
    	 */
    	PAIRING_SUCCESS("Pairing success"),
		PAIRING_FAILURE("Pairing failure"),
		TRANSFER_SUCCESS("Transfer success"),
    	TRANSFER_FAILURE("Transfer failure")
    	;
    	
    	private String action;
    	private EventActions(String action){
    		this.action=action;
    	}
    }
    
    /**
     * A map containing actions as keys and categories as values
     * */
    public static HashMap<EventActions, String> hmEventInfos = new HashMap<EventActions, String>();
    
    
    /**
     * Null until getDefaultTracker runs; onOutScreen and onLoadEnd send nothing while it is null.
     */
    private Tracker mTracker = null;

    public AnalyticsApplication() {
        super();
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return An instance of {@link Tracker}.
     */
    synchronized public Tracker getDefaultTracker() {
        // Because the method is synchronized, concurrent first calls build a single tracker and
        // fill the static hmEventInfos once.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            
            // Add event categories and event actions
            hmEventInfos.put(EventActions.PAIRING_SUCCESS, EventCategories.PAIRING.name());
            hmEventInfos.put(EventActions.PAIRING_FAILURE, EventCategories.PAIRING.name());
            hmEventInfos.put(EventActions.TRANSFER_SUCCESS, EventCategories.SYNCHRONIZATION.name());
            hmEventInfos.put(EventActions.TRANSFER_FAILURE, EventCategories.SYNCHRONIZATION.name());
        }
        return mTracker;
    }
    
    /**
     * Starts the unnamed timer without touching screenStarts, so a later onOutScreen for any name
     * not in the map measures from here.
     */
    public void onInScreen() {
        start = SystemClock.elapsedRealtime();
    }
    
    public void onInScreen(String idScreen) {
    	
    	// Replacing the map drops every earlier named start, so only the latest named screen keeps
    	// its own start.
    	screenStarts = new HashMap<String, Long>();
    	
        start = SystemClock.elapsedRealtime();
        screenStarts.put(idScreen, start);
    }

    public void onOutScreen(String idScreen) {
        // Compute the time user spent on the page

        if (mTracker != null) {
        	// A start saved under this id takes precedence over the shared field and is also
        	// copied into it; otherwise the time runs from the last onInScreen, onLoadStart or
        	// transfer event.
        	if(screenStarts!=null && screenStarts.containsKey(idScreen))
        		start = screenStarts.get(idScreen);
        	
            Log.i("analytics", "Setting screen name: " + idScreen);
            // The view hit is built without a name and takes the screen name set on the tracker
            // here, so this call must come before the send.
            mTracker.setScreenName(idScreen);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            
            
            // Example: a start of 10,000 and a current time of 14,250 give a timing value of 4,250
            // ms under TIME_SPENT_ON_PAGE, with idScreen as the variable.
            long timeSpent = SystemClock.elapsedRealtime() - start;
            Log.i("analytics", "time spent: " + timeSpent);
            mTracker.send(new HitBuilders.TimingBuilder()
            	    .setCategory(TIME_SPENT_ON_PAGE)
            	    .setValue(timeSpent)
            	    .setVariable(idScreen)
            	    .build());
        }
    }

    /**
     * Shares start with onInScreen, so a load timed between entering and leaving a screen also
     * moves that screen's unnamed start.
     */
    public void onLoadStart() {
        start = SystemClock.elapsedRealtime();
    }

    public void onLoadEnd(String idScreen) {
        if (mTracker != null) {
            // Measures from the last write to the shared start, which is onLoadStart only if no
            // other timer began since.
            long timeSpent = SystemClock.elapsedRealtime() - start;
            Log.i("analytics", "time spent: " + timeSpent);
            mTracker.send(new HitBuilders.TimingBuilder()
            	    .setCategory(LOADING_TIME)
            	    .setValue(timeSpent)
            	    .setVariable(idScreen)
            	    .build());
        }
    }
    
    
    /**
     * Used to record events that require custom dimensions
     * */
    public void onCustomEvent(EventActions action,GDeviceInfo info, String screenName) {
    	// Both default to unknown; the device name is taken from info only when its firmware
    	// version is non-null.
    	String firmVersion = "unknown";
    	String devName = "unknown";
    	if(info != null && info.getFirmwareVersion() != null) {
    		firmVersion = info.getFirmwareVersion();  
    		devName = info.getDeviceName();
    	}
    	
	    	// The order must match dimensions: the entry at index i is sent as custom dimension
	    	// i+1.
	    	String[] values = {android.os.Build.MODEL, devName+" / FW : "+firmVersion,android.os.Build.BRAND,android.os.Build.VERSION.RELEASE};
	    	
	    	// The category comes from hmEventInfos, which getDefaultTracker fills, and the final
	    	// send uses mTracker, so getDefaultTracker has to run before this method.
	    	HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(hmEventInfos.get(action)).setAction(action.name());
	    	// Sends values[i] as custom dimension i+1 in the order of dimensions; with info null,
	    	// dimension 2 reads "unknown / FW : unknown".
	    	for(int i=0;i<dimensions.length;i++){
	    		builder.setCustomDimension(i+1, values[i]);
	    	}
	    	
	    	switch(action){
	    	
		    	case PAIRING_SUCCESS:{
		    		builder.setValue(EventsMetrics.PAIRING_SUCCESS.getValue());
		    		// The label is the metric's name plus _DETAILS, for example
		    		// PAIRING_SUCCESS_DETAILS.
		    		builder.setLabel(EventsMetrics.PAIRING_SUCCESS.name()+"_DETAILS");
		    		break;
		    	}
		    	case PAIRING_FAILURE:{
		    		builder.setValue(EventsMetrics.PAIRING_FAILURE.getValue());
		    		builder.setLabel(EventsMetrics.PAIRING_FAILURE.name()+"_DETAILS");
		    		break;
		    	}
		    	
		    	case TRANSFER_SUCCESS:
		    		// The value is the time since the named screen started if screenStarts holds
		    		// screenName, else since the shared start, and the stored start is written
		    		// back to the shared field. Example: a screen entered at 10,000 and an event
		    		// at 25,500 give the value 15,500.
		    		if(screenStarts!=null && screenStarts.containsKey(screenName))
		    			start = screenStarts.get(screenName);
		    		
		    		builder.setValue(SystemClock.elapsedRealtime() - start);
		    		builder.setLabel(EventsMetrics.TRANSFER_SUCCESS.name()+"_DETAILS");
		    		break;
		    	case TRANSFER_FAILURE:
		    		builder.setValue(EventsMetrics.TRANSFER_FAILURE.getValue());
		    		builder.setLabel(EventsMetrics.TRANSFER_FAILURE.name()+"_DETAILS");
		    		break;
	    	}
	    	mTracker.send(builder.build());
    }
    
    /* takes the device name as a parameter, for when the device information is not available **/
    public void onCustomEvent(String devName,EventActions action,GDeviceInfo info, String screenName) {
    	// Sends the same event as the three-argument overload, except that the device name comes
    	// from the caller and only the firmware version is read from info, defaulting to unknown.
    	String firmVersion = "unknown";
    	if(info != null && info.getFirmwareVersion() != null)
    		firmVersion = info.getFirmwareVersion();      		
    	
	    	String[] values = {android.os.Build.MODEL, devName+" / FW : "+firmVersion,android.os.Build.BRAND,android.os.Build.VERSION.RELEASE};
	    	
	    	HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(hmEventInfos.get(action)).setAction(action.name());
	    	for(int i=0;i<dimensions.length;i++){
	    		builder.setCustomDimension(i+1, values[i]);
	    	}
	    	
	    	switch(action){
	    	
		    	case PAIRING_SUCCESS:{
		    		builder.setValue(EventsMetrics.PAIRING_SUCCESS.getValue());
		    		builder.setLabel(EventsMetrics.PAIRING_SUCCESS.name()+"_DETAILS");
		    		break;
		    	}
		    	case PAIRING_FAILURE:{
		    		builder.setValue(EventsMetrics.PAIRING_FAILURE.getValue());
		    		builder.setLabel(EventsMetrics.PAIRING_FAILURE.name()+"_DETAILS");
		    		break;
		    	}
		    	
		    	case TRANSFER_SUCCESS:
		    		// Uses the same timing rule as the other overload, so this branch also
		    		// overwrites the shared start.
		    		if(screenStarts!=null && screenStarts.containsKey(screenName))
		    			start = screenStarts.get(screenName);
		    		
		    		builder.setValue(SystemClock.elapsedRealtime() - start);
		    		builder.setLabel(EventsMetrics.TRANSFER_SUCCESS.name()+"_DETAILS");
		    		break;
		    	case TRANSFER_FAILURE:
		    		builder.setValue(EventsMetrics.TRANSFER_FAILURE.getValue());
		    		builder.setLabel(EventsMetrics.TRANSFER_FAILURE.name()+"_DETAILS");
		    		break;
	    	}
	    	mTracker.send(builder.build());
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex when the base context attaches lets classes from secondary dex files
        // load before the rest of the application code runs, on platforms without native multidex
        // support.
        MultiDex.install(this);
    }
}
