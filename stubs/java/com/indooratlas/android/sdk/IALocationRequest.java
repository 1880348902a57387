/*
 * Stand-in for the IndoorAtlas SDK's location request (not served): the defaults are all this
 * library asks for.
 */
package com.indooratlas.android.sdk;

public class IALocationRequest {
    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}
