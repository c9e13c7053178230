/*
 * Holds shared SimpleDateFormat instances built once from the default locale when the class loads,
 * plus a day-of-week helper. SimpleDateFormat keeps mutable state, so one shared instance must not
 * be used by two threads at once.
 */
package com.pririlio.onconnect.api.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	/**
	 * The formats below take localeUsed at class load; reassigning it later does not rebuild them.
	 * None of them is given tmzone, so they format in the JVM default time zone.
	 */
	public static Locale		localeUsed				= Locale.getDefault();
	public static TimeZone	tmzone					= TimeZone.getDefault();
	public static SimpleDateFormat	hoursMinutesFormat			= new SimpleDateFormat("HH:mm", localeUsed);
	public static SimpleDateFormat	hoursMinutesSecFormat		= new SimpleDateFormat("HH:mm:ss", localeUsed);
	public static SimpleDateFormat	dateLightFormat			= new SimpleDateFormat("EEEE dd MMMM", localeUsed);
	public static SimpleDateFormat	daySlashFormat				= new SimpleDateFormat("dd/MM/yy", localeUsed);
	public static SimpleDateFormat	dayUnderFormat				= new SimpleDateFormat("dd_MM_yy", localeUsed);
	public static SimpleDateFormat	dayShortFormat				= new SimpleDateFormat("ddMMyy", localeUsed);
	/**
	 * Week of the year followed by the day number of the week (1 = Monday … 7 = Sunday), unpadded,
	 * e.g. Wednesday of week 5 gives "53".
	 */
	public static SimpleDateFormat	traceFormat				= new SimpleDateFormat("wu", localeUsed);
	public static SimpleDateFormat	dateUnderFormat			= new SimpleDateFormat("dd_MM_yy_HH_mm_ss", localeUsed);
	public static SimpleDateFormat	dateTimeUnderFormat		= new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", localeUsed);
	public static SimpleDateFormat	daySlashFullYearFormat	= new SimpleDateFormat("dd/MM/yyyy", localeUsed);
	public static SimpleDateFormat	dayhoursFormat			= new SimpleDateFormat("dd/MM/yy HH:mm", localeUsed);
	public static SimpleDateFormat	standardTimestampFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", localeUsed);
	public static SimpleDateFormat	statTimestampFormat		= new SimpleDateFormat("HHmmssddMMyyyy", localeUsed);
	/**
	 * Z gives an offset such as +0100, without the colon form.
	 */
	public static SimpleDateFormat	dateTimeXmlFormat		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", localeUsed);
	public static SimpleDateFormat	dateDayInLetter			= new SimpleDateFormat("EE dd.MM.yyyy", localeUsed);
	public static SimpleDateFormat	monthInLetter				= new SimpleDateFormat("MMMM", localeUsed);

	/**
	 * Steps back one day and returns that day's DAY_OF_WEEK (1 = Sunday), which numbers today with
	 * Monday as 1 and Sunday as 7, e.g. on a Monday the result is 1.
	 */
	public static int getDayInWeek() {
		final Calendar calendar = new GregorianCalendar();
		calendar.add(Calendar.DAY_OF_WEEK, -1);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

}
