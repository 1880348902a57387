/*
 * Holds one application's positioning configuration: which beacon types and positioning sources
 * are enabled, IndoorAtlas credentials, native location accuracy and timing settings. The
 * protected constructor and update both funnel into init, where null optional settings receive
 * their DEFAULT_ values and the network interval is clamped to its allowed range. getJSON and
 * fromJSON convert to and from a JSON string through ProximiioJSONHelper, returning null instead
 * of throwing. NativeAccuracy maps between 1-based integer codes, display strings and enum
 * constants.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximiioApplication {
    /**
     * Each constant carries a 1-based integer code and a display string. fromString relies on the
     * declaration order matching codes 1, 2 and 3, because it turns a list index into a code by
     * adding one.
     */
    public enum NativeAccuracy {
        CELLULAR_LOW_POWER(1, "Cellular (Low Power)"),
        WIFI_BALANCED_POWER(2, "Wifi (Balanced)"),
        GPS_HIGH_POWER(3, "GPS (High Power)");

        private int code;
        private String displayName;
        private NativeAccuracy(int code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        protected final int getInt() {
            return code;
        }

        public final String getString() {
            return displayName;
        }

        /**
         * Codes 1 and 2 map to their own constants; every other value, including 0 and negatives,
         * falls back to GPS_HIGH_POWER.
         */
        protected static NativeAccuracy fromInt(int i) {
            switch (i) {
                case 1:
                    return CELLULAR_LOW_POWER;
                case 2:
                    return WIFI_BALANCED_POWER;
                default:
                    return GPS_HIGH_POWER;
            }
        }

        /**
         * Matches s against the display names in declaration order. For example, "Wifi (Balanced)"
         * sits at index 1, becomes code 2 and so WIFI_BALANCED_POWER. A string matching no name,
         * including null, yields GPS_HIGH_POWER.
         */
        public static NativeAccuracy fromString(String s) {
            ArrayList<String> strings = NativeAccuracy.getStringValues();

            // Find string and convert to int. +1 because of 1 based ints
            for (int i = 0; i < strings.size(); i++) {
                if (strings.get(i).equals(s))
                    return NativeAccuracy.fromInt(i + 1);
            }

            return GPS_HIGH_POWER;
        }

        /**
         * Builds a new list on each call, in declaration order, so index i corresponds to code i +
         * 1.
         */
        public static ArrayList<String> getStringValues() {
            ArrayList<String> strings = new ArrayList<String>();

            for (NativeAccuracy nativeAccuracy : NativeAccuracy.values()) {
                strings.add(nativeAccuracy.getString());
            }

            return strings;
        }
    }

    public static final boolean DEFAULT_BLUETOOTH_TRILATERATION = true;
    public static final boolean DEFAULT_REMOTE_MODE = false;
    public static final boolean DEFAULT_IS_NETWORK_INTERVAL = false;
    /**
     * The default is 15 minutes (900,000 ms); init clamps any supplied interval to the 5 to 60
     * minute range given by the next two constants.
     */
    public static final int DEFAULT_NETWORK_INTERVAL = 15 * 60 * 1000;
    public static final int MIN_NETWORK_INTERVAL = 5 * 60 * 1000;
    public static final int MAX_NETWORK_INTERVAL = 60 * 60 * 1000;
    public static final boolean DEFAULT_GEOFENCE_POSITIONING = false;
    /**
     * One minute, used when no activation time is supplied.
     */
    public static final int DEFAULT_NATIVE_ACTIVATION_TIME = 60 * 1000;
    
    private String id;
    private String name;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean indoorAtlas;
    private @Nullable
    String indoorAtlasApiKey;
    private @Nullable
    String indoorAtlasApiKeySecret;
    private boolean nativePositioning;
    private NativeAccuracy nativeAccuracy;
    private boolean bluetoothTrilateration;
    private boolean remoteMode;
    private int networkInterval; // Milliseconds, clamped to MIN/MAX_NETWORK_INTERVAL
    private boolean isNetworkInterval;
    private boolean geofencePositioning;
    private int nativeActivationTime; // Milliseconds

    public NativeAccuracy getNativeAccuracy() {
        return nativeAccuracy;
    }

    public String getID() {
        return id;
    }
    public String getName() {
        return name;
    }
    public boolean isEddystones() {
        return eddystones;
    }
    public boolean isIBeacons() {
        return iBeacons;
    }
    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }
    public boolean isNativePositioning() {
        return nativePositioning;
    }
    public @Nullable String getIndoorAtlasApiKey() {
        return indoorAtlasApiKey;
    }
    public @Nullable String getIndoorAtlasApiKeySecret() {
        return indoorAtlasApiKeySecret;
    }
    public boolean isBluetoothTrilateration() {
        return bluetoothTrilateration;
    }
    public boolean isRemoteMode() {
        return remoteMode;
    }
    public int getNetworkInterval() {
        return networkInterval;
    }
    public boolean isNetworkInterval() {
        return isNetworkInterval;
    }
    public boolean isGeofencePositioning() {
        return geofencePositioning;
    }
    public int getNativeActivationTime() {
        return nativeActivationTime;
    }


    /**
     * Serialisation is delegated to ProximiioJSONHelper; when it produces no object, null is
     * returned rather than an empty string.
     */
    public @Nullable String getJSON() {
        JSONObject jsonObject = ProximiioJSONHelper.getApplicationJSON(this);
        if (jsonObject != null)
            return jsonObject.toString();
        else
            return null;
    }
    /**
     * Returns null when the text is not valid JSON or when a NullPointerException is raised while
     * building the object, including inside the helper, so callers must check the result.
     */
    public static @Nullable ProximiioApplication fromJSON(String json) {
        try {
            return ProximiioJSONHelper.getApplication(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Every argument goes through init, so the same defaulting and clamping apply here as in
     * update.
     */
    protected ProximiioApplication(String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret, boolean nativePositioning, NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime) {
        init(id, name, eddystones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime);
    }
    /**
     * Overwrites every field in place with newApp's values, so existing references to this object
     * see the new settings. Because newApp's fields are primitives, the boxed arguments are never
     * null here and no default replaces them; the network interval is clamped again but is already
     * within range.
     */
    protected void update(ProximiioApplication newApp) {
        init(newApp.id, newApp.name, newApp.eddystones, newApp.iBeacons, newApp.indoorAtlas, newApp.indoorAtlasApiKey, newApp.indoorAtlasApiKeySecret, newApp.nativePositioning, newApp.nativeAccuracy, newApp.bluetoothTrilateration, newApp.remoteMode, newApp.isNetworkInterval, newApp.networkInterval, newApp.geofencePositioning, newApp.nativeActivationTime);
    }
    /**
     * Each nullable argument falls back to its DEFAULT_ constant when null.
     */
    private void init(String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas, String indoorAtlasApiKey, String indoorAtlasApiKeySecret, boolean nativePositioning, NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime) {
        this.id = id;
        this.name = name;
        this.eddystones = eddystones;
        this.iBeacons = iBeacons;
        this.indoorAtlas = indoorAtlas;
        this.indoorAtlasApiKey = indoorAtlasApiKey;
        this.indoorAtlasApiKeySecret = indoorAtlasApiKeySecret;
        this.nativePositioning = nativePositioning;
        // Unlike the boxed settings below, nativeAccuracy and the IndoorAtlas keys are stored as
        // given, with no default substituted for null.
        this.nativeAccuracy = nativeAccuracy;

        if (bluetoothTrilateration != null) {
            this.bluetoothTrilateration = bluetoothTrilateration;
        } else {
            this.bluetoothTrilateration = DEFAULT_BLUETOOTH_TRILATERATION;
        }

        if (remoteMode != null) {
            this.remoteMode = remoteMode;
        } else {
            this.remoteMode = DEFAULT_REMOTE_MODE;
        }

        if (isNetworkInterval != null) {
            this.isNetworkInterval = isNetworkInterval;
        } else {
            this.isNetworkInterval = DEFAULT_IS_NETWORK_INTERVAL;
        }
        if (networkInterval != null) {
            // Clamps into the MIN to MAX range: 60,000 ms (1 minute) becomes 300,000, 7,200,000 ms
            // (2 hours) becomes 3,600,000, and 900,000 passes unchanged.
            this.networkInterval = Math.max(Math.min(networkInterval, MAX_NETWORK_INTERVAL), MIN_NETWORK_INTERVAL);
        } else {
            this.networkInterval = DEFAULT_NETWORK_INTERVAL;
        }
        if (geofencePositioning != null) {
            this.geofencePositioning = geofencePositioning;
        } else {
            this.geofencePositioning = DEFAULT_GEOFENCE_POSITIONING;
        }
        if (nativeActivationTime != null) {
            this.nativeActivationTime = nativeActivationTime;
        } else {
            this.nativeActivationTime = DEFAULT_NATIVE_ACTIVATION_TIME;
        }
    }
}
