package com.pririlio.onconnect.api.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Class to manage service state
 */
public class ServiceTools {
	/**
	 * Check if the service is running
	 * 
	 * @param context
	 *            : use to get activity manager and state
	 * @param serviceClassName
	 *            : name of the service to check
	 * @return true if the service is running
	 */
	public static boolean isServiceRunning(Context context, String serviceClassName) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares fully qualified class names exactly. With the maximum limit passed here, no
		// running service is left out by the count.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(serviceClassName)) return true;
		}
		return false;
	}
}
