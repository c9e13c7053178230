// Stand-in for the YouTube Android Player API, which no registry serves: why a player could not be
// initialised.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The reasons a test can make YouTubePlayerView.initialize fail with (see
 * YouTubePlayerView.sInitializationFailure).
 */
public enum YouTubeInitializationResult {

    /** The video service is missing: the user can fix it, so an error dialog is offered. */
    SERVICE_MISSING(true),
    /** Nothing the user can do. */
    INTERNAL_ERROR(false);

    private final boolean mUserRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        mUserRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return mUserRecoverable;
    }

    /**
     * A dialog telling the user the video cannot be shown; there is no service to install, so
     * requestCode is never used to start a recovery screen.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The video service is not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
