/*
 * Holds integer screen identifiers, string parameter keys and static formatters that turn numeric
 * strings or second counts into display text. The screen constants are plain ints, and some share
 * values: NEXT_SCREEN_S11 and SCREEN_S11 are both 11, and NEXT_SCREEN_S16 and SCREEN_S16 are both
 * 16, so they cannot be told apart by value.
 */
package com.pririlio.onconnect.utils.ui;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class UIUtils {
	
	//screen
	public static final int NEXT_SCREEN_SX = 1;
	public static final int NEXT_SCREEN_ONSCALE_LIST_PROFIL = 2;
	public static final int NEXT_SCREEN_ONSCALE_DELETE_PROFIL = 3;
	public static final int NEXT_SCREEN_S4 = 4;
	
	public static final int SCREEN_S6 = 6;
	public static final int SCREEN_S11 = 11;
	public static final int SCREEN_S13 = 13;
	public static final int SCREEN_S16 = 16;
	public static final int SCREEN_S17 = 17;
	
	//params
	public static final String PARAM_MODE_SCREEN = "PARAM_MODE_SCREEN";
	public static final String PARAM_NEXT_SCREEN = "PARAM_NEXT_SCREEN";
	public static final String PARAM_FIND_DEVICE_BROADCAST = "PARAM_FIND_DEVICE_BROADCAST";
	public static final String PARAM_FIND_DEVICE_TYPE = "PARAM_FIND_DEVICE_TYPE";
	public static final String PARAM_FIND_NEW_DEVICE_BL = "PARAM_FIND_NEW_DEVICE_BL";
	public static final String PARAM_FIND_DEVICE_CONN = "PARAM_FIND_DEVICE_CONN";
	public static final String PARAM_FIND_DEVICE_PROTOCOL = "PARAM_FIND_DEVICE_PROTOCOL";
	public static final String PARAM_FIND_DEVICE_NAME = "PARAM_FIND_DEVICE_NAME";

	//Next screen
	public static final int NEXT_SCREEN_S8 = 8;
	public static final int NEXT_SCREEN_S9 = 9;
	public static final int NEXT_SCREEN_S10 = 10;
	public static final int NEXT_SCREEN_S11 = 11;
	public static final int NEXT_SCREEN_S16 = 16;
	
	/**
	 * Below 60 the result is plain seconds ("45s"). Above that, minutes are not split into hours
	 * and both parts are zero-padded to two digits: 125 gives 2 and 5, so "02min05s", and 3725
	 * gives "62min05s".
	 */
	public static String adjustTime(long time)
	{
		if(time<60)
		{
			return Long.toString(time) + "s";
		}
		long sec = TimeUnit.SECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(time)); 
		long min = TimeUnit.SECONDS.toMinutes(time);
		String minString = "";
		String secString = "";
		if(min < 10)
		{
			minString = "0" + Long.toString(min);
		}
		else
		{
			minString = Long.toString(min);
		}		
		if(sec < 10)
		{
			secString = "0" + Long.toString(sec);
		}
		else
		{
			secString = Long.toString(sec);
		}
		return minString + "min" + secString + "s";
	}
	
	/**
	 * Parses seconds from text (a non-numeric string throws NumberFormatException) and splits them
	 * into hours, minutes and seconds, padding minutes and seconds but not hours: "3725" gives 1,
	 * 62-60=2 and 3725-3720=5, so "1h02'05\"".
	 */
	public static String convertTime(String t)
	{
		long time = Long.parseLong(t);
		long sec = TimeUnit.SECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(time)); 
		long min = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(time));
		long hour =  TimeUnit.SECONDS.toHours(time);
		String minString = "";
		String secString = "";
		if(min < 10)
		{
			minString = "0" + Long.toString(min);
		}
		else
		{
			minString = Long.toString(min);
		}		
		if(sec < 10)
		{
			secString = "0" + Long.toString(sec);
		}
		else
		{
			secString = Long.toString(sec);
		}
		return Long.toString(hour) + "h" + minString + "'" + secString + "\"";
	}
	
	/**
	 * Divides by 1000 and formats to two decimals; DecimalFormat uses the default locale's
	 * separator, so a comma is replaced with a dot: "12500" gives "12.50 km/h".
	 */
	public static String convertMoyenne(String x)
	{
		double res = Double.parseDouble(x);
		res = res / 1000;
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(res).replace(",",".") + " km/h";
	}
	
	/**
	 * Uses the same scaling and formatting as convertMoyenne with a km suffix: "1500" gives "1.50
	 * km".
	 */
	public static String convertKm(String x)
	{
		double res = Double.parseDouble(x);
		res = res / 1000;
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(res).replace(",",".") + " km";
	}

}
