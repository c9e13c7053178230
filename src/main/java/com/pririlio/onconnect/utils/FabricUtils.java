/*
 * Sends Crashlytics Answers custom events for pairing and transfer outcomes. Each event carries
 * the phone's brand, model and OS release, plus the connected device's model name and firmware.
 * The enum constants supply the event names and attribute keys. durationStart() stores a start
 * time in shared static state, and a later TRANSFER_FAILURE event reports the milliseconds elapsed
 * since the most recent such call.
 */
package com.pririlio.onconnect.utils;

import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pririlio.onconnect.api.device.GDeviceInfo;

public class FabricUtils {

    /**
     * Outcomes that can be logged; each constant's getName() text becomes the CustomEvent name.
     */
    public enum Metrics {

        PAIRING_SUCCESS("Pairing success"),
        PAIRING_FAILURE("Pairing failure"),
        TRANSFER_SUCCESS("Transfer success"),
        TRANSFER_FAILURE("Transfer failure");

        private String metric;

        Metrics(String pMetric) {
            this.metric = pMetric;
        }

        public String getName() {
            return metric;
        }
    }

    /**
     * Attribute keys set on every event; DURATION always holds a long.
     */
    public enum CustomAttributes {
        USER_DEVICE_BRAND("User device brand"),
        USER_DEVICE_MODEL("User device model"),
        USER_DEVICE_FIRMWARE_VERSION("User firmware version"),
        USER_DEVICE_OS_VERSION("User device os version"),
        PRIRILIO_DEVICE_MODEL("Pririlio device model"),
        DURATION("Duration");

        private String attribute;

        CustomAttributes(String pAttribute) {
            this.attribute = pAttribute;
        }

        public String getName() {
            return attribute;
        }
    }

    /**
     * Boxed Long and null until durationStart() is called; a TRANSFER_FAILURE event reported
     * before that call records 0.
     */
    private static Long durationStart;

    public static void durationStart() {
        // elapsedRealtime counts from boot, including sleep, and ignores wall-clock changes, so
        // the later subtraction is a true elapsed time in milliseconds.
        durationStart = SystemClock.elapsedRealtime();
    }

    public static void onCustomEvent(Metrics customType, GDeviceInfo deviceInfo) {
        String firmwarevalue = "unknown";
        String deviceName = "unknown";
        // Model name and firmware are read only when deviceInfo and its firmware are both
        // non-null. So a device without firmware reports "unknown" for both fields, even if it has
        // a name.
        if(deviceInfo != null && deviceInfo.getFirmwareVersion() != null){
            firmwarevalue = deviceInfo.getFirmwareVersion();
            deviceName = deviceInfo.getDeviceName();
        }
        CustomEvent event = new CustomEvent(customType.getName())
                .putCustomAttribute(CustomAttributes.PRIRILIO_DEVICE_MODEL.getName(), deviceName)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_BRAND.getName(), Build.BRAND)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_MODEL.getName(), Build.MODEL)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_OS_VERSION.getName(), Build.VERSION.RELEASE)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_FIRMWARE_VERSION.getName(), firmwarevalue);

        // Only a transfer failure reports the time elapsed since durationStart(), if it was called;
        // every other event records 0.
        switch (customType) {
            case TRANSFER_FAILURE:
                event.putCustomAttribute(CustomAttributes.DURATION.getName(), durationStart == null ? 0L : SystemClock.elapsedRealtime() - durationStart);
                break;
            default:
                event.putCustomAttribute(CustomAttributes.DURATION.getName(), 0L);
                break;
        }
        Answers.getInstance().logCustom(event);
    }

    /**
     * Builds the same event as the other overload, but the model attribute comes from the caller's
     * deviceName, so it is set even when deviceInfo or its firmware is null.
     */
    public static void onCustomEvent(String deviceName,Metrics customType, GDeviceInfo deviceInfo) {
        String firmwarevalue = "unknown";
        if(deviceInfo != null && deviceInfo.getFirmwareVersion() != null){
            firmwarevalue = deviceInfo.getFirmwareVersion();
        }
        CustomEvent event = new CustomEvent(customType.getName())
                .putCustomAttribute(CustomAttributes.PRIRILIO_DEVICE_MODEL.getName(), deviceName)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_BRAND.getName(), Build.BRAND)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_MODEL.getName(), Build.MODEL)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_OS_VERSION.getName(), Build.VERSION.RELEASE)
                .putCustomAttribute(CustomAttributes.USER_DEVICE_FIRMWARE_VERSION.getName(), firmwarevalue);

        switch (customType) {
            case TRANSFER_FAILURE:
                // Example: durationStart() at 10000 ms and a failure at 13500 ms record 3500.
                event.putCustomAttribute(CustomAttributes.DURATION.getName(), durationStart == null ? 0L : SystemClock.elapsedRealtime() - durationStart);
                break;
            default:
                event.putCustomAttribute(CustomAttributes.DURATION.getName(), 0L);
                break;
        }
        Answers.getInstance().logCustom(event);
    }
}
