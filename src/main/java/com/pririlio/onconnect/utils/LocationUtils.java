/*
 * Gets the user's location, turns it into a postal address, and checks location permissions and
 * settings. getUserLocation registers one listener with both the network and GPS providers. Each
 * fix is reverse-geocoded, and either the joined address lines or an error text goes to
 * GetLocationListener, until stopLocationService removes the listener. Permission checks go
 * through Dexter and report through IPermissionsSetListener. Settings checks read the secure
 * location mode and answer through Play services success or failure listeners. getRequestCode
 * picks the request code for the enable-GPS prompt from a device type.
 */
package com.pririlio.onconnect.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationUtils {
    public static final String RECEIVER = "com.google.android.gms.location.sample.locationaddress.RECEIVER";
    public static final String RESULT_DATA_KEY = "com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA";
    public static final int SUCCESS_RESULT = 0;
    /**
     * Request codes returned by getRequestCode, one for each supported device type.
     */
    public static final int REQUEST_ENABLE_GPS_OM = 2;
    public static final int REQUEST_ENABLE_GPS_S700 = 3;
    /**
     * Values for caseToDisplay, passed unchanged by buildAlertMessageNoGps to the dialog.
     */
    public static final int CASE_ENABLE_ONLY = 0;
    public static final int CASE_AUTHORIZE_ONLY = 1;
    public static final int CASE_AUTHORIZE_AND_ENABLE = 2;
    public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    public static final int FAILURE_RESULT = 1;
    private static final String TAG = LocationUtils.class.getSimpleName();
    private final Context context;
    /**
     * Both listener fields are set only in getUserLocation, so stopLocationService must follow a
     * getUserLocation call on the same instance.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;

    public LocationUtils(Context context) {
        this.context = context;
    }


    /**
     * Start normal process of requesting location from a location provider.
     * In the same time, get address using Location LatLong.
     */
    @SuppressLint("MissingPermission")
    public void getUserLocation(Long businessGetLocationTimeLimit, float businessGetLocationPositionChangeLimit, final GetLocationListener getLocationListener) {
        // Start location manager.
        Log.d(TAG, "Location manager started.");
        // Location permission must already be granted, since the lint check is suppressed and a
        // missing grant makes requestLocationUpdates throw SecurityException.
        // businessGetLocationTimeLimit is unboxed into the long minimum time in milliseconds, so
        // it must not be null. The distance limit is in meters.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // One listener serves both providers, so every fix from either source starts a fresh
        // reverse-geocode and a fresh callback.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Runs on the looper of the thread that requested updates;
                // Geocoder.getFromLocation is synchronous and blocks that thread until it answers.
                getAddress(location, getLocationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Keep getting location updates for long enough to get the most precise location.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                businessGetLocationTimeLimit,
                businessGetLocationPositionChangeLimit,
                locationListener);

        // GPS gets the same time and distance limits; the two providers deliver independently, so
        // fixes from both can interleave.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                businessGetLocationTimeLimit,
                businessGetLocationPositionChangeLimit,
                locationListener);
    }

    /**
     * Asks for at most one address and makes exactly one callback: onAddressFound with the joined
     * lines, or onError with the caught failure's text or "No address was found." when the lookup
     * returned nothing.
     */
    private void getAddress(Location location, GetLocationListener getLocationListener) {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses = null;

        // Stays empty unless an exception is caught, so the isEmpty check below tells a caught
        // failure from an empty result.
        String errorMessage = "";

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1
            );
        } catch (IOException ioException) {
            errorMessage = "service not available";
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = "invalid latitute/longitude";
            Log.e(TAG, errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }


        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "No address was found.";
                Log.e(TAG, errorMessage);
            }
            getLocationListener.onError(errorMessage);
        } else {
            Address address = addresses.get(0);
            // getMaxAddressLineIndex returns -1 for an address with no lines, so the loop runs
            // zero times and an empty string is reported; two lines give line0, separator, line1.
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the listener.
            for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
                addressFragments.add(address.getAddressLine(j));
            }
            Log.i(TAG, "Address found.");
            // On Android the line.separator property is "\n".
            getLocationListener.onAddressFound(TextUtils.join(System.getProperty("line.separator"), addressFragments));
        }
    }

    /**
     * Stop normal process of requesting location from a location provider
     */
    public void stopLocationService() {
        // One call removes the listener from both providers, because the same instance was
        // registered with each.
        locationManager.removeUpdates(locationListener);
        Log.d(TAG, "Location manager stopped.");
    }

    /**
     * Check permission for location
     *
     * @param activity              activity
     * @param permissionsSetListener listener
     */
    public void isLocationPermitted(Activity activity, final IPermissionsSetListener permissionsSetListener) {
        // Requests coarse and fine location together; Dexter shows the system dialog only for
        // permissions not yet granted.
        MultiplePermissionsListener multiplePermissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // If both are granted, exactly one onPermissionGranted call is made and nothing
                // else.
                if (report.areAllPermissionsGranted()) {
                    permissionsSetListener.onPermissionGranted();
                } else {
                    // On a partial result, each granted location permission calls
                    // onPermissionGranted, then the first denied one calls onPermissionsDenied;
                    // showSettingPage caps denials at one call. Example: coarse granted and fine
                    // denied give onPermissionGranted, then onPermissionsDenied. Both denied give
                    // a single onPermissionsDenied.
                    boolean showSettingPage = false;
                    for (PermissionGrantedResponse grantedResponse : report.getGrantedPermissionResponses()) {
                        switch (grantedResponse.getRequestedPermission().getName()) {
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                permissionsSetListener.onPermissionGranted();
                                break;
                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                permissionsSetListener.onPermissionGranted();
                                break;
                            default:
                                Log.d(TAG, "unknown permission type : " + grantedResponse.getRequestedPermission().getName());
                                break;
                        }
                    }
                    for (PermissionDeniedResponse deniedResponse : report.getDeniedPermissionResponses()) {
                        switch (deniedResponse.getRequestedPermission().getName()) {
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                if (!showSettingPage) {
                                    permissionsSetListener.onPermissionsDenied();
                                }
                                showSettingPage = true;
                                break;
                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                if (!showSettingPage) {
                                    permissionsSetListener.onPermissionsDenied();
                                }
                                showSettingPage = true;
                                break;
                            default:
                                Log.d(TAG, "unknown permission type : " + deniedResponse.getRequestedPermission().getName());
                                break;
                        }
                    }
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Skips any rationale screen and lets the permission request go on at once.
                token.continuePermissionRequest();
            }
        };
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION).withListener(multiplePermissionsListener).check();
    }

    /**
     * Reads the location switch directly rather than calling the Play services settings API, and
     * calls one of the listeners before returning. On KitKat and later it reads the secure
     * LOCATION_MODE; earlier it reads the allowed-providers list.
     */
    public void isLocationServiceEnabled(Activity activity, final OnFailureListener onFailureListener,
                                         final OnSuccessListener<LocationSettingsResponse> onSuccessListener) {
        boolean locationProviderEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 0 equals LOCATION_MODE_OFF, so a missing setting counts as disabled.
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            locationProviderEnabled = !(mode == Settings.Secure.LOCATION_MODE_OFF);
        } else {
            // Before KitKat, an empty or missing provider list means no provider is allowed.
            boolean noLocationProviderAllowed = TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
            locationProviderEnabled = !noLocationProviderAllowed;
        }

        if (!locationProviderEnabled) {
            // Failure is passed as a ResolvableApiException built here around a Status with code 0
            // and no PendingIntent, not one returned by the settings API.
            ResolvableApiException resolvableApiException = new ResolvableApiException(new Status(0));
            onFailureListener.onFailure(resolvableApiException);
        } else {
            // Success is reported with a newly built LocationSettingsResponse rather than one from
            // the settings API.
            onSuccessListener.onSuccess(new LocationSettingsResponse());
        }
    }

    /**
     * Returns true only when the GPS provider is enabled; both checks test GPS, so network-only
     * location gives false on every API level.
     */
    public boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return false;
            }
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        return true;
    }

    /**
     * Shows the GPS error dialog for caseToDisplay, one of the CASE_ constants, with
     * onClickListener attached; any exception while showing it is logged, not thrown.
     */
    public void buildAlertMessageNoGps(Activity activity, View.OnClickListener onClickListener, int caseToDisplay) {
        PririlioAlertDialog pririlioAlertDialog = new PririlioAlertDialog(activity);
        try {
            pririlioAlertDialog.showGpsError(onClickListener, caseToDisplay);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Return position activity request code compatible with local type model weight
     *
     * @param localIdentifier local type model value
     * @return
     */
    public int getRequestCode(int localIdentifier) throws Exception {
        // Maps a device type to the request code used when asking the user to enable GPS; 2001
        // gives 3 and 2000 gives 2.
        int result = 0;
        switch (localIdentifier) {
            // On Scale 700
            case OnScale700.ONSCALE700_TYPE:
                result = REQUEST_ENABLE_GPS_S700;
                break;
            // On Move 200
            case OnMove200.ONMOVE200_TYPE:
                result = REQUEST_ENABLE_GPS_OM;
                break;
            default:
                // Any other type throws a checked Exception, so each caller must catch or declare
                // it.
                throw new Exception("Unknown or unsupported model type : " + localIdentifier);
        }
        return result;
    }

    /**
     * Gets exactly one call for each location fix: either the joined address or an error text.
     */
    public interface GetLocationListener {
        void onAddressFound(String address);

        void onError(String errorMessage);
    }
}
