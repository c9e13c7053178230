/*
 * Holds constants shared by the web-service tasks: URL path fragments, the JSON field names of the
 * user record, HTTP status codes as strings and integer error codes.
 */
package com.pririlio.onconnect.api.linkdata;

/**
 * Web Service constants
 */
public class WsConst  {

	// API_KEY
	public static final String API_KEY = "x-api-key";
	
	
	// REQUEST_KEY
	public static final String REQUEST_KEY = "x-linkdata-requestkey";
	
	
	
	// TYPE OF Call
	public static final String USER_URL = "users/";
	/**
	 * Each of these relative path fragments ends in a slash.
	 */
	public static final String ACTIVITY_URL = "activity/";
	public static final String SHARE_URL = "shares/";
	public static final String DEVICE_URL = "device/";
	public static final String REFERENCE_URL = "reference/";
	
	
	//PRIRILIO ACCOUNT
	public static final String PRIRILIO_ACCOUNT_USER_INFO_URL = "api/me";
	
	
	// SPORT IDS OF PRIRILIO
	public static final String myPririlioSportIds = "153%3B263%3B360%3B265%3B121%3B200%3B91%3B320%3B273%3B113%3B98%3B280%3B398%3B168%3B173%3B367%3B374%3B176%3B185%3B395%3B126%3B77%3B388%3B381%3B397%3B110%3B385%3B301";
	
	
	
	
	// JSON TAG
	public static final String JSON_KEY_LDID = "ldid";
	/**
	 * AuthentificationAsyncTask reads all six keys with getString; ldid and requestKey must both
	 * be present for it to report success.
	 */
	public static final String JSON_KEY_REQUESTKEY = "requestKey";
	public static final String JSON_KEY_FIRSTNAME = "firstName";
	public static final String JSON_KEY_LASTNAME = "lastName";
	public static final String JSON_KEY_EMAIL = "email";
	public static final String JSON_KEY_GENDER = "gender";

	
	// HTTP Response Status Code
	public static final String STATUS_CODE_400 = "400";
	/**
	 * These codes are stored as text rather than ints; STATUS_CODE holds a name rather than a
	 * numeric code.
	 */
	public static final String STATUS_CODE_200 = "200";
	public static final String STATUS_CODE_401 = "401";
	public static final String STATUS_CODE_403 = "403";
	public static final String STATUS_CODE_500 = "500";
	public static final String STATUS_CODE_503 = "503";
	public static final String STATUS_CODE = "STATUSCODE";

	
	// Various Errors 
	public static final int ERROR_UNAUTHORIZED_ACCESS = 0;
	/**
	 * The error codes are distinct ints; no constant here uses the value 4.
	 */
	public static final int ERROR_BAD_REQUEST = 1;
	public static final int ERROR_INTERNAL_SERVER = 2;
	public static final int ERROR_SERVICE_UNAVAILABLE = 3;
	public static final int ERROR_OTHER = 5;
	
}
