/*
 * Wraps android.util.Log with the levels e, i, d and w, each doing nothing unless BLE_Const.DEBUG
 * is set. The single-argument forms use TAG and delegate to the tagged forms. When DEBUG_FILE is
 * set, the tagged forms also pass "tag:message" to Debug.d, which adds a timestamp and sends it to
 * the file or to logcat. getHeader can append the caller's file and line to the tag.
 */
package com.pririlio.onconnect.api.utils;

import com.pririlio.onconnect.api.protocol.BLE_Const;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
    public static final String TAG = "ONConnectAPI";

    /**
     * Copied from BLE_Const.DEBUG once, when the class loads.
     */
    private static boolean DEBUG_FILE = BLE_Const.DEBUG;
    private static boolean DETAIL_MODE = false;

    /**
     * Returns an empty string while DETAIL_MODE keeps its starting value of false. Otherwise, the
     * fixed index picks a frame by its depth in the current stack, so changing how many calls lead
     * here changes which frame's file and line appear.
     */
    private static String getHeader()
    {
        if ( !DETAIL_MODE )
        {
            return "";
        }
        // caller's file and line
        StackTraceElement e = Thread.currentThread().getStackTrace()[ 5 ];
        if (e != null)
        {
            return "("+e.getFileName()+":"+e.getLineNumber()+")";
        }
        return "";
    }

    // Short method println

    public static void e(String message) {
        e(Log.TAG,""+message);
    }

    /**
     * Renders the full stack trace into a string and logs it as an error under TAG.
     */
    public static void e(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString(); // stack trace as a string
        e(Log.TAG, "" + sStackTrace);
    }
    // Normal method println
    public static void i(String message) {
        i(Log.TAG,""+message);
    }
    public static void d(String message) {
        d(Log.TAG,""+message);
    }
    // TagPrint method println
    public static void e(String tag, String message) {
        // The "" + message concatenation passes a null message on as the text "null" rather than
        // as null.
        if (BLE_Const.DEBUG) {
            android.util.Log.e(tag+getHeader(),""+message);
            // The file copy joins tag, header and message with a colon before handing it to
            // Debug.d, which adds its own timestamp.
            if (Log.DEBUG_FILE) {
                Debug.d(tag+getHeader()+":"+message);
            }
        }
    }
    public static void i(String tag, String message) {
        if (BLE_Const.DEBUG) {
            android.util.Log.i(tag+getHeader(), "" + message);
            if (Log.DEBUG_FILE) {
                Debug.d(tag+getHeader()+":"+message);
            }
        }
    }
    public static void d(String tag, String message) {
        if (BLE_Const.DEBUG) {
            android.util.Log.d(tag+getHeader(), "" + message);
            if (Log.DEBUG_FILE) {
                String toLog = tag + getHeader() + ":" + message;
                if (toLog != null) {
                    Debug.d(toLog);
                }
            }
        }
    }

    public static void w(String tag, String message) {
        if (BLE_Const.DEBUG) {
            android.util.Log.w(tag+getHeader(), "" + message);
            if (Log.DEBUG_FILE) {
                Debug.d(tag+getHeader()+":"+message);
            }
        }
    }


}
