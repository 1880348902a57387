/*
 * Stand-in for Google Play services' PendingResult, for running this library under Robolectric.
 * The stand-in services answer at once, so the result is known when this is made; it is handed
 * to the callback on the main looper, as the real client does.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Each call posts one more delivery of the same result, whereas the real PendingResult refuses
     * a second callback with an exception.
     */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
