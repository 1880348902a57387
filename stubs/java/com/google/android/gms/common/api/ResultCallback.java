/*
 * Stand-in for Google Play services' ResultCallback, for running this library under Robolectric:
 * receives the result of a PendingResult on the main looper.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
