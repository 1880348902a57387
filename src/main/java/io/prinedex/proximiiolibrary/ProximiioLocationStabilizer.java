/*
 * Receives activity recognition results as an IntentService and records in a static flag whether
 * the most probable activity is STILL; ProximiioLocation reads that flag through dropPosition to
 * discard fixes. getInstance creates one instance and requests updates every 10 s for this class,
 * and destroy withdraws them and clears the instance.
 */
package io.prinedex.proximiiolibrary;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

class ProximiioLocationStabilizer extends IntentService {
    private static ProximiioLocationStabilizer instance;
    private static ProximiioLocationPermissions locationPermissions;
    /**
     * Static because the system creates its own instance to run onHandleIntent, separate from the
     * one getInstance returns; volatile for the read from another thread.
     */
    private static volatile boolean drop;

    private static final String TAG = "ProximiioLocationStabil";
    private static final long UPDATE_INTERVAL = 1000 * 10;

    protected static ProximiioLocationStabilizer getInstance(ProximiioLocationPermissions locationPermissions) {
        if (instance == null) {
            instance = new ProximiioLocationStabilizer();

            // Kept only from the first call; destroy uses it to stop updates.
            ProximiioLocationStabilizer.locationPermissions = locationPermissions;
            locationPermissions.startActivityUpdates(UPDATE_INTERVAL, ProximiioLocationStabilizer.class);
        }
        return instance;
    }

    public ProximiioLocationStabilizer() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        drop = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity().getType() == DetectedActivity.STILL;
    }

    protected boolean dropPosition() {
        return drop;
    }

    public void destroy() {
        locationPermissions.stopActivityUpdates(ProximiioLocationStabilizer.class);

        instance = null;
    }
}
