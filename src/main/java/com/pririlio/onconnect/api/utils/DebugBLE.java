/*
 * Sends BLE transfer debug lines, prefixed with the time of day, to logcat under this class's
 * simple name, and only while BLE_Const.DEBUG is set. Loading the class also creates a dedicated
 * folder on external storage and opens an appending writer for a file named with the current date.
 * logMessage itself writes to logcat only.
 */
package com.pririlio.onconnect.api.utils;

import android.os.Environment;

import com.pririlio.onconnect.api.protocol.BLE_Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class DebugBLE {

    public static final String PATH_FILE_DEBUG = Environment.getExternalStorageDirectory() . getAbsolutePath() + "/" + "ONConnectAPITransferDebug" + "/";
    public static final String FILE_PREFIX_DEBUG = "ONConnectAPITransferDebug";
    public static final String FILE_DEBUG = PATH_FILE_DEBUG + FILE_PREFIX_DEBUG + "_" + getShortDate() + ".log";
    public static final String FILE_NAME_STACKTRACE = "api_debug.stacktrace";
    public static final String PATH_FILE_STACKTRACE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String TAG = DebugBLE.class.getSimpleName();

    private static PrintWriter pw;

    static {
        // Runs once at class load, after the constants above are set, so FILE_DEBUG already holds
        // the date; an IOException is printed and leaves pw null.
        try {
            File f = new File(PATH_FILE_DEBUG);
            if (!f . exists ()) {
                f . mkdirs ();
            }
            FileOutputStream fos = new FileOutputStream(FILE_DEBUG, true);
            pw = new PrintWriter(fos, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logMessage(String message) {

        if (BLE_Const.DEBUG) {
            // A null message still produces a line, because string concatenation renders it as
            // "null".
            String toLog = getHoursMinutesSec() + " " + message;

            if (toLog != null) {
                android.util.Log.d(TAG, toLog);
            }
        }
    }

    private static String getHoursMinutesSec() {
        return TimeUtils.hoursMinutesSecFormat.format(new Date());
    }

    public static String getShortDate() {
        return TimeUtils.dayUnderFormat.format(new Date());
    }
}
