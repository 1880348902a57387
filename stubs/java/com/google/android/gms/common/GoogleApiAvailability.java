/*
 * Stand-in for Google Play services' GoogleApiAvailability, for running this library under
 * Robolectric. There is no Play Store to send the user to: the error dialog is a plain AlertDialog
 * that tells the error and closes.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The request code would start the repair screen for a result; there is none to start here. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(ConnectionResult.describe(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
