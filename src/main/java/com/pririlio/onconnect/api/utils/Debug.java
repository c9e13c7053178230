/*
 * Appends timestamped debug lines to a per-day file in a folder named after Log.TAG on external
 * storage, falling back to logcat. The writer is opened when the class loads, and again by
 * setWritePermissionGranted if that first attempt left it null. File output happens only after
 * that method has been called with true. The file name carries the date of class loading, so a
 * running process keeps writing to the same file across midnight.
 */
package com.pririlio.onconnect.api.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Debug {

    private static boolean isWritePermissionGranted = false;

    public static final String PATH_FILE_DEBUG = Environment.getExternalStorageDirectory() . getAbsolutePath() + "/" + Log.TAG + "/";
    public static final String FILE_PREFIX_DEBUG = Log.TAG;
    public static final String FILE_DEBUG = PATH_FILE_DEBUG + FILE_PREFIX_DEBUG + "_" + getShortDate() + ".log";
    public static final String FILE_NAME_STACKTRACE = "api_debug.stacktrace";
    public static final String PATH_FILE_STACKTRACE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static PrintWriter pw;

    static {
        try {
            File f = new File(PATH_FILE_DEBUG);
            if (!f . exists ()) {
                f . mkdirs ();
            }
            // Append mode keeps earlier entries from the same day; on IOException, pw stays null.
            FileOutputStream fos = new FileOutputStream(FILE_DEBUG, true);
            pw = new PrintWriter(fos, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setWritePermissionGranted(boolean isGranted) {
        isWritePermissionGranted = isGranted;
        // Opening the file at class loading fails while storage cannot be written yet; it is
        // opened here once permission is granted.
        if (isGranted && pw == null) {
            try {
                new File(PATH_FILE_DEBUG).mkdirs();
                pw = new PrintWriter(new FileOutputStream(FILE_DEBUG, true), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void d(String message) {

        String toLog = getTime()+":"+message;

        // With permission granted, the line goes only to the file and is dropped if no writer is
        // open. Without permission, it goes to logcat with an empty tag.
        if (toLog != null && isWritePermissionGranted) {
            if (pw != null) {
                pw.println(toLog);
                pw.flush();
            }
        }
        else {
            android.util.Log.d("", toLog);
        }
    }

    /**
     * Writes the message, the exception's string form and its stack trace to the file. Without
     * permission or an open writer, nothing is logged anywhere.
     */
    public static void d(Exception e) {

        if (isWritePermissionGranted && pw != null) {

            pw.println(getTime() + ":" + e.getMessage());
            pw.println(getTime() + ":" + e.toString());
            e.printStackTrace(pw);
            pw.flush();
        }
    }

    private static String getTime() {
        return TimeUtils.standardTimestampFormat.format(new Date());
    }

    public static String getShortDate() {
        return TimeUtils.dayUnderFormat.format(new Date());
    }
}
