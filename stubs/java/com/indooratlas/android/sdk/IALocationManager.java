/*
 * Stand-in for the IndoorAtlas SDK's location manager, for running this library under
 * Robolectric (the SDK is not served). It takes its fixes from the host's LocationManager
 * (GPS provider) and hands them to the listener as IALocations on the main looper.
 */
package com.indooratlas.android.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class IALocationManager {
    private final LocationManager locationManager;
    private LocationListener hostListener;
    private IARegion region;

    private IALocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The bundle carries the API key and secret, which no server checks here. */
    public static IALocationManager create(Context context, Bundle extras) {
        return new IALocationManager(context);
    }

    /**
     * The request is ignored and status changes are never passed on, unlike the IndoorAtlas SDK,
     * which honours a request's interval and displacement and reports status.
     */
    public void requestLocationUpdates(IALocationRequest request, final IALocationListener listener) {
        removeUpdates();
        hostListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new IALocation(location.getLatitude(), location.getLongitude(),
                        location.getAccuracy(), region));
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
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, hostListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            hostListener = null;
        }
    }

    /** A location that carries a region fixes the floor plan that later fixes belong to. */
    public void setLocation(IALocation location) {
        if (location.getRegion() != null) {
            region = location.getRegion();
        }
    }

    public void destroy() {
        removeUpdates();
    }

    private void removeUpdates() {
        if (hostListener != null) {
            locationManager.removeUpdates(hostListener);
            hostListener = null;
        }
    }
}
