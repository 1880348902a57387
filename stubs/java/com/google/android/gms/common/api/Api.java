/*
 * Stand-in for Google Play services' Api, for running this library under Robolectric: a plain
 * marker for a service a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public class Api {
}
