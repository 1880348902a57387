/*
 * Stand-in for Google Play services' LocationSettingsRequest, for running this library under
 * Robolectric: what SettingsApi checks, namely location when any request is added, and
 * Bluetooth LE when asked.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        private boolean needLocation;
        private boolean needBle;

        public Builder addLocationRequest(LocationRequest request) {
            needLocation = true;
            return this;
        }

        /** Only changes the wording of the real prompt; the stand-in shows none of its own. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            this.needBle = needBle;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(needLocation, needBle);
        }
    }

    final boolean needLocation;
    final boolean needBle;

    private LocationSettingsRequest(boolean needLocation, boolean needBle) {
        this.needLocation = needLocation;
        this.needBle = needBle;
    }
}
