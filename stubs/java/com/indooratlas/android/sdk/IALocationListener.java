/*
 * Stand-in for the IndoorAtlas SDK's location listener (the SDK is not served).
 */
package com.indooratlas.android.sdk;

import android.os.Bundle;

public interface IALocationListener {
    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
