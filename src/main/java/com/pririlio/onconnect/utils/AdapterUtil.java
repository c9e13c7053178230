/*
 * Formats activity values as text: meters as kilometers with two decimals, seconds as hours,
 * minutes and seconds.
 */
package com.pririlio.onconnect.utils;

public class AdapterUtil {

    private static final String HOUR_SEPARATOR = ":";
    private static final String MIN_SEPARATOR = "'";
    private static final String SEC_SEPARATOR = "\"";
    private static final String ZERO = "0";

    /**
     * Uses the default locale, so 1234 m gives "1.23 km" or "1,23 km".
     */
    public static String distanceToKm(double distanceMeters) {
        return String.format("%.2f",(distanceMeters / 1000)) + " km";
    }

    /**
     * Hours are not padded. 3725 s gives hour 1, rest 125, min 2, sec 5, so "1:02'05\"".
     */
    public static String durationToString(int seconds) {

        int hour = seconds / 3600;
        int minRest = seconds - hour * 3600;
        int min = minRest / 60;
        int secRest = minRest - min * 60;
        return hour + HOUR_SEPARATOR
                + (min > 9 ? min : ZERO + min) + MIN_SEPARATOR
                + (secRest > 9 ? secRest : ZERO + secRest) + SEC_SEPARATOR;
    }
}
