/*
 * Stand-in for Google Play services' ConnectionResult, for running this library under Robolectric.
 * The stand-in client always connects, so a failed result only exists where a run builds one; its
 * resolution, when given, is a PendingIntent started for a result like any other.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_UPDATING = 18;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return describe(errorCode);
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    static String describe(int errorCode) {
        switch (errorCode) {
            case SERVICE_MISSING:
                return "Google Play services is missing.";
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return "Google Play services must be updated.";
            case SERVICE_DISABLED:
                return "Google Play services is disabled.";
            case SERVICE_UPDATING:
                return "Google Play services is updating.";
            default:
                return "Google Play services error " + errorCode + ".";
        }
    }
}
