package com.pririlio.onconnect.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;

import com.pririlio.onconnect.R;

/**
 * Facts about the phone itself: phone or tablet, battery level and charger.
 */
public class SystemUtil {

    /**
     * The word naming this device in the texts: tablet on large screens, phone otherwise.
     */
    public static String getDeviceType(Context context) {
        // The mask keeps only the size bits, so both LARGE and XLARGE count as a tablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return context.getString(size >= Configuration.SCREENLAYOUT_SIZE_LARGE
                ? R.string.DeviceTypeTablet : R.string.DeviceTypePhone);
    }

    /**
     * Battery charge in percent, from the last battery broadcast.
     */
    public static float getBatteryLevel(Context context) {
        Intent battery = getBatteryStatus(context);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to percent, e.g. level 45 on a scale of 50 gives 90.0.
        return level * 100f / scale;
    }

    /**
     * True when the phone is plugged in (AC, USB or wireless).
     */
    public static boolean isBatteryConnected(Context context) {
        // 0 means running on battery; every plugged type is non-zero.
        return getBatteryStatus(context).getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static Intent getBatteryStatus(Context context) {
        // ACTION_BATTERY_CHANGED is sticky: registering no receiver returns its last value
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
