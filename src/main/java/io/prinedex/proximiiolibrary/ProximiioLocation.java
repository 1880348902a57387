/*
 * Feeds fused-location fixes into the service once the location settings check succeeds. The
 * constructor registers a LocationCallback with ProximiioLocationPermissions; on success that
 * callback receives the connected GoogleApiClient and starts updates, or stops them if this object
 * was destroyed meanwhile. Every fix passes the activity-based stabilizer before reaching the
 * service. One static LocationRequest is shared by all instances, and its priority follows the
 * current application's accuracy setting, with appRefresh restarting updates when that priority
 * changes.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

class ProximiioLocation implements LocationListener {
    /**
     * Shared by every instance and by the permissions check: 60 s normal interval, 2 s fastest;
     * only the priority is ever changed afterwards.
     */
    private static LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(60000).setFastestInterval(2000);

    @Nullable
    private ProximiioService service;

    @Nullable
    private GoogleApiClient apiClient;

    private ProximiioLocationPermissions locationPermissions;
    private ProximiioLocationPermissions.LocationCallback locationCallback;
    private ProximiioLocationStabilizer stabilizer;

    /**
     * Keeps requestLocationUpdates from being called twice and removeLocationUpdates from running
     * when nothing was requested.
     */
    private boolean tracking;

    protected static LocationRequest getLocationRequest() {
        return locationRequest;
    }

    @SuppressWarnings("all")
    protected ProximiioLocation(@NonNull ProximiioService service, ProximiioLocationPermissions locationPermissions, boolean force) {
        this.service = service;
        this.locationPermissions = locationPermissions;
        // The first call anywhere creates the stabilizer and starts its activity updates; later
        // calls reuse it.
        stabilizer = ProximiioLocationStabilizer.getInstance(locationPermissions);

        // Set the priority before the callback is registered, because addCallback may run the
        // settings check at once with this request.
        refreshLocationRequest(service);

        locationCallback = new ProximiioLocationPermissions.LocationCallback() {
            @Override
            public void locationRequestSuccess(@NonNull GoogleApiClient apiClient) {
                ProximiioLocation.this.apiClient = apiClient;
                // service is cleared by destroy, so a success that arrives after destroy stops
                // updates instead of starting them.
                if (ProximiioLocation.this.service != null) {
                    startLocationUpdate();
                } else {
                    stopLocationUpdates();
                }
            }

            @Nullable
            @Override
            public LocationRequest getLocationRequest() {
                return ProximiioLocation.locationRequest;
            }

            @Override
            public boolean needsBluetooth() {
                // Location only, so the settings check does not require Bluetooth LE for this
                // callback.
                return false;
            }
        };

        locationPermissions.addCallback(locationCallback);
    }

    protected void destroy() {
        // Cleared first so that any success callback arriving later takes the stop branch.
        this.service = null;
        stopLocationUpdates();
        stabilizer.destroy();
    }

    @SuppressWarnings("all")
    private void startLocationUpdate() {
        // A no-op when already tracking or the client is absent or not connected; updates then
        // start on the next success callback.
        if (!tracking && apiClient != null && apiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                tracking = true;
            } catch (SecurityException e) {
                // Thrown when location permission is missing; hands off to the permission prompt
                // instead of crashing.
                locationPermissions.resolvePermissions();
            }
        }
    }

    protected static void appRefresh(ProximiioService service, @Nullable ProximiioLocation location, ProximiioLocationPermissions locationPermissions) {
        // Remember the old priority so updates are torn down and re-checked only when the app's
        // accuracy setting actually changed. The stopped location adds its callback again, which
        // runs the re-check, so its updates start again with the new priority.
        int priority = locationRequest.getPriority();
        refreshLocationRequest(service);
        if (priority != locationRequest.getPriority()) {
            if (location != null) {
                location.stopLocationUpdates();
                locationPermissions.addCallback(location.locationCallback);
            } else {
                locationPermissions.handleLocationRequests();
            }
        }

    }

    protected static void refreshLocationRequest(ProximiioService service) {
        // Before a service or application is available the priority stays as it was.
        if (service == null || service.currentApplication == null) {
            return;
        }
        if (service.currentApplication.isNativePositioning()) {
            // Mapping: GPS_HIGH_POWER to high accuracy, WIFI_BALANCED_POWER to balanced,
            // CELLULAR_LOW_POWER to low power; any other value leaves the priority unchanged
            // because there is no default branch.
            switch (service.currentApplication.getNativeAccuracy()) {
                case GPS_HIGH_POWER: {
                    locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    break;
                }
                case WIFI_BALANCED_POWER: {
                    locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    break;
                }
                case CELLULAR_LOW_POWER: {
                    locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                    break;
                }
            }
        } else {
            // Without native positioning the request drops to low power, e.g. switching native
            // positioning off makes appRefresh see a changed priority and restart updates.
            locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        }
    }

    private void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected() && tracking) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            tracking = false;
        }
        // The callback is removed even when updates were not running, so no further success calls
        // reach this object; appRefresh re-adds it to restart.
        locationPermissions.removeCallback(locationCallback);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes taken while activity recognition says the device is still are dropped.
        if (service != null && !stabilizer.dropPosition()) {
            service.positionUpdate(location.getLatitude(), location.getLongitude(), location.getAccuracy(), ProximiioNetwork.GeofenceEventType.NATIVE);
        }
    }

}
