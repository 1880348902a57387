package io.prinedex.proximiiolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The {@code ProximiioFactory} class contains methods to create or destroy {@linkplain Proximiio} object .
 */

public class ProximiioFactory {
    /**
     * Holds only an application context, so no Activity is kept alive by this field.
     */
    @SuppressLint("StaticFieldLeak")
    private static Proximiio proximiio;

    /**
     * Returns {@linkplain Proximiio} object.
     * If you need to access different parts of the API please use this method to obtain the Proximiio object.
     * Will return same object until {@linkplain ProximiioFactory#destroy()} method is called.
     * @param context context whose application context is used
     * @return object
     * @see ProximiioFactory#destroy()
     */
    public static Proximiio getProximiio(@NonNull Context context) {
        if(proximiio == null) {
            // Uses the application context so the long-lived instance does not retain the caller's
            // Activity.
            proximiio = new Proximiio(context.getApplicationContext());
        }
        return proximiio;
    }

    /**
     * The next getProximiio call creates a new instance.
     */
    protected static void destroy() {
        proximiio = null;
    }
}
