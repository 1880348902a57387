/*
 * Stand-in for Google Play services' LocationRequest, for running this library under Robolectric:
 * the priority a client asks fused location for (balanced power unless set). The update rates
 * are accepted and not applied: FusedLocationProviderApi forwards every fix the host gives.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Any int is stored here, whereas the real setPriority throws IllegalArgumentException for a
     * value that is not one of the priority constants.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
