/*
 * Stand-in for Google Play services' ActivityRecognitionResult, for running this library under
 * Robolectric. An intent carries a result when it has the int extra EXTRA_ACTIVITY_TYPE holding a
 * DetectedActivity type, e.g. new Intent(context, Receiver.class).putExtra(
 * ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, DetectedActivity.STILL).
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    public static final String EXTRA_ACTIVITY_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    /** Null when the intent carries no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ACTIVITY_TYPE)) {
            return null;
        }
        return new ActivityRecognitionResult(
                new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
