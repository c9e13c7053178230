package com.pririlio.onconnect.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pririlio.onconnect.api.device.GDeviceInfo;

/**
 * Contact with customer support. Screens hand it what support needs to know (who the user is,
 * which watch and scale are paired, where the user is); launchZendesk() opens a mail to the
 * support address whose text holds those facts, through the mail app the user picks.
 */
public class ZendeskUtils {

    /**
     * Mail goes to this fixed address; it is passed in an array because EXTRA_EMAIL takes a list
     * of recipients.
     */
    private static final String SUPPORT_EMAIL = "support@vendor.example";

    /**
     * One shared instance, so every screen fills the same fields; getInstance is synchronized so
     * two threads cannot each create one.
     */
    private static ZendeskUtils sInstance;

    private Context mContext;
    private String mLocation;
    private GDeviceInfo mWatch;
    private GDeviceInfo mScale;
    private String mFirstName;
    private String mLastName;
    private String mEmail;

    private ZendeskUtils() {
    }

    public static synchronized ZendeskUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ZendeskUtils();
        }
        return sInstance;
    }

    /**
     * Keeps the application context of the given one, used to open the mail later.
     */
    public void init(Context context) {
        // Keeps the application context rather than the caller's, so no activity is held alive.
        // init must run before launchZendesk, or mContext is null at resolveActivity.
        mContext = context.getApplicationContext();
    }

    /**
     * @param location the user's address, or null when it is unknown
     */
    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * @param watch the paired watch (type 2000), or null
     * @param scale the paired scale (type 2001), or null
     */
    public void setDevices(GDeviceInfo watch, GDeviceInfo scale) {
        mWatch = watch;
        mScale = scale;
    }

    public void setIdentity(String firstName, String lastName, String email) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
    }

    /**
     * Opens the chooser of mail apps with a mail to support; nothing happens when no app
     * handles mailto.
     */
    public void launchZendesk() {
        StringBuilder text = new StringBuilder();
        // A field never set is written as the text "null", since StringBuilder appends a null
        // String that way.
        text.append("Name: ").append(mFirstName).append(' ').append(mLastName).append('\n');
        text.append("Email: ").append(mEmail).append('\n');
        text.append("Watch: ").append(describe(mWatch)).append('\n');
        text.append("Scale: ").append(describe(mScale)).append('\n');
        text.append("Location: ").append(mLocation).append('\n');

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient comes from
        // EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // Without this check, startActivity would throw ActivityNotFoundException when no app
        // handles mailto.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(intent, null);
            // started from the application context, outside any activity task
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        }
    }

    /**
     * Gives "none" for a missing device, otherwise "name, serial S, firmware F".
     */
    private static String describe(GDeviceInfo device) {
        if (device == null) {
            return "none";
        }
        return device.getDeviceName() + ", serial " + device.getSerialNumber()
                + ", firmware " + device.getFirmwareVersion();
    }
}
