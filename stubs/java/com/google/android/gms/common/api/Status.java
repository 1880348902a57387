/*
 * Stand-in for Google Play services' Status, for running this library under Robolectric. Code 0
 * is success; a status that needs the user carries a PendingIntent (e.g. the location settings
 * screen) that startResolutionForResult starts for a result.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class Status {
    private final int statusCode;
    private final PendingIntent resolution;

    public Status(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only code 0 counts as success here, whereas the real Status treats every code up to and
     * including 0 as success, so negative codes differ.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
