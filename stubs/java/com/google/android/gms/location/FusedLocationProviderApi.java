/*
 * Stand-in for Google Play services' fused location provider, for running this library under
 * Robolectric. Fixes come from the host's LocationManager instead: a listener is registered on
 * each of the GPS and network providers the host has (whatever the request's priority, with no
 * minimum time or distance), and each fix it gets is handed to the fused LocationListener on the
 * main looper. Under Robolectric, shadowOf(locationManager).simulateLocation(location) with a
 * "gps" or "network" location delivers one. Updates stop with removeLocationUpdates, or at the
 * first fix after the client disconnected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> hostListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Throws SecurityException when the host refuses location to this app. */
    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        // No connection check is made, whereas the real API throws IllegalStateException when the
        // client is not connected yet. This stub registers the listeners anyway.
        removeLocationUpdates(client, listener);
        final LocationManager locationManager = locationManager(client);
        android.location.LocationListener hostListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    removeLocationUpdates(client, listener);
                }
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
        List<String> present = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (present.contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, hostListener, Looper.getMainLooper());
            }
        }
        hostListeners.put(listener, hostListener);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener hostListener = hostListeners.remove(listener);
        if (hostListener != null) {
            locationManager(client).removeUpdates(hostListener);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
