/*
 * Stand-in for Google Play services' activity recognition, for running this library under
 * Robolectric. The host has no sensors to recognise activity from, so requests are taken and
 * answered with success, and no result is ever sent: a run that wants one sends the PendingIntent's
 * target an intent built as ActivityRecognitionResult describes.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognitionApi {
    ActivityRecognitionApi() {
    }

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                                        PendingIntent callbackIntent) {
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
    }
}
