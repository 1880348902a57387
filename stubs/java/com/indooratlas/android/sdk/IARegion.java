/*
 * Stand-in for the IndoorAtlas SDK's region (the SDK is not served): a floor plan by its id.
 */
package com.indooratlas.android.sdk;

public class IARegion {
    private final String id;

    private IARegion(String id) {
        this.id = id;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(id);
    }
}
