/*
 * Stand-in for Google Play services' location settings check, for running this library under
 * Robolectric. It reads the host instead: location is usable when LocationManager has the GPS or
 * network provider on; Bluetooth LE when the package manager has the feature and the adapter is
 * on. What the request needs and the host lacks gives RESOLUTION_REQUIRED, whose resolution opens
 * the location source settings (or asks to turn Bluetooth on when only that is missing).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager locationManager = FusedLocationProviderApi.locationManager(client);
        boolean locationUsable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        boolean bleUsable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter != null && adapter.isEnabled();

        Status status;
        // The real API can also answer SETTINGS_CHANGE_UNAVAILABLE when no prompt can fix the
        // settings, but this stub never does. A host lacking the BLE feature still gets
        // RESOLUTION_REQUIRED.
        if (request.needLocation && !locationUsable) {
            status = resolution(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (request.needBle && !bleUsable) {
            status = resolution(context, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(locationUsable, bleUsable)));
    }

    private static Status resolution(Context context, Intent intent) {
        return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
