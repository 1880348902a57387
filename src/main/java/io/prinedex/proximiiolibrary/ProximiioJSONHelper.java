/*
 * Converts the library's model objects to org.json trees and reads them back. The get...JSON
 * builders turn places, floors, departments, inputs, geofences, applications, device data and
 * event, telemetry and position reports into JSONObjects, and most return null when a put throws.
 * The get... parsers read the same key names back and return null when a required field is missing
 * or malformed. Optional fields go out as JSONObject.NULL and come back through small tryGet
 * helpers that turn any JSONException into null or a default. Beacon filters, pathfinding nodes,
 * tags and coordinate lists each have a writer and a reader sharing key names, so changing one
 * side needs the matching change on the other.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no mutable state; every member is static and works on its arguments plus
 * platform values such as the clock, locale and build data.
 */
class ProximiioJSONHelper {
    private static final String TAG = "ProximiioJSONHelper";

    private static final boolean logAll = false;


    /**
     * Reads the two fields every network object needs and returns them as [id, name]; callers rely
     * on that order, passing params[0] as the id and params[1] as the name. If either field is
     * missing, blank or null, the whole result is null, so one bad field rejects the object.
     */
    @Nullable
    private static String[] parseGeneric(JSONObject object) {
        String[] result = new String[2];
        result[0] = tryGetString(object, "id");
        result[1] = tryGetString(object, "name");
        for(int i = 0; i < result.length; i++) {
            if(result[i] ==null) {
                return null;
            }
        }
        return result;
    }

    /**
     * Returns the trimmed string for a key, or null when the key is absent, the value is the text
     * null, or only whitespace remains; for example "  Lobby " gives "Lobby" and "   " gives null.
     * On Android, getString renders non-string values as text, so a JSON null arrives as "null"
     * and is rejected here too.
     */
    @Nullable
    private static String tryGetString(JSONObject object, String name) {
        String result;
        try {
            result = object.getString(name);
            if(result.equals("null")) {
                return null;
            }
            result = result.trim();
            if(result.isEmpty()) {
                return null;
            }
            return result;
        } catch(JSONException e) {
            return null;
        }

    }

    /**
     * Picks the nested object that carries coordinates for the given kind: location for places,
     * marker for inputs, area for geofences; any other kind has no mapping and yields null. The
     * result is [lat, lng]; if the nested object or either number is missing, null is returned so
     * callers can reject the record.
     */
    @Nullable
    private static double[] tryGetLocation(JSONObject object, ProximiioNetworkObject.ObjectType type) {
        String subObjectName = null;
        switch(type) {
            case PLACES:
                subObjectName = "location";
                break;
            case INPUTS:
                subObjectName = "marker";
                break;
            case GEOFENCES:
                subObjectName = "area";
                break;
        }
        if(subObjectName != null) {
            double[] result;

            try {
                result = new double[2];

                JSONObject location = object.getJSONObject(subObjectName);
                result[0] = location.getDouble("lat");
                result[1] = location.getDouble("lng");

                return result;

            } catch(JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Missing or non-array tags give an empty array rather than null, so callers can pass the
     * result straight to constructors; an element that can't be read as a string also leads to the
     * empty array.
     */
    @Nullable
    private static String[] tryGetTags(JSONObject object) {
        try {
            return ProximiioJSONHelper.jsonToStringArray(object.getJSONArray("tags"));
        } catch(JSONException e) {
            return new String[0];
        }
    }

    /**
     * Any JSONException, from a missing key or a value that is not a number, becomes null, letting
     * callers tell an absent value from zero.
     */
    @Nullable
    private static Long tryGetLong(JSONObject object, String name) {
        try {
            return object.getLong(name);
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing, which getGeofence uses to reject a record that has no
     * radius.
     */
    @Nullable
    private static Double tryGetDouble(JSONObject object, String name) {
        try {
            return object.getDouble(name);
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Null means the key was missing or not a boolean; callers pass that null on to constructors
     * unchanged.
     */
    @Nullable
    private static Boolean tryGetBoolean(JSONObject object, String name) {
        try {
            return object.getBoolean(name);
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Unlike tryGetBoolean, a missing or unreadable value falls back to the caller's default, so
     * the result is never null.
     */
    private static boolean getBoolean(JSONObject object, String name, boolean defaultValue) {
        try {
            return object.getBoolean(name);
        } catch(JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Reads anchors as an array of {lat, lng} objects, not raw pairs; a missing key or any
     * malformed entry gives null for the whole list.
     */
    @Nullable
    private static double[][] tryGetAnchors(JSONObject object) {
        try {
            return ProximiioJSONHelper.jsonToCoordinates(object.getJSONArray("anchors"), false);
        } catch(JSONException e) {
            return null;
        }
    }

    //Request & Response generators

    @Nullable
    protected static ArrayList<ProximiioPathfindingNode> jsonToNodes(JSONArray array) {

        // Builds one pathfinding node per element, reading lat, lon, id, neighbourIDs and floorID,
        // the same keys getPathfindingNodeJSON writes. The parse is all or nothing: one element
        // lacking a key or holding a wrong type makes the method return null instead of a partial
        // list.
        try {
            ArrayList<ProximiioPathfindingNode> results = new ArrayList<>(array.length());
            for(int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                results.add(new ProximiioPathfindingNode(node.getDouble("lat"), node.getDouble("lon"),
                        node.getString("id"), ProximiioJSONHelper.jsonToStringArray(node.getJSONArray("neighbourIDs")),
                        node.getString("floorID")));
            }
            return results;
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Builds the user record: id, default locale text and platform android at the top level, plus
     * a data object of build and configuration values. Fields the platform only offers from a
     * given API level are written only on devices at or above that level, so the set of keys in
     * data varies by device. Returns null if any put fails.
     */
    @Nullable
    protected static JSONObject getUserJSON(String id, Context context) {

        JSONObject result = new JSONObject();
        try {

            result.put("id", id);
            result.put("locale", Locale.getDefault().toString());
            result.put("platform", "android");

            Configuration config = context.getResources().getConfiguration();
            JSONObject data = new JSONObject();
            data.put("version", Build.VERSION.RELEASE);
            data.put("board", Build.BOARD);
            data.put("bootloader", Build.BOOTLOADER);
            data.put("brand", Build.BRAND);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                data.put("densityDPI", config.densityDpi);
            }
            data.put("device", Build.DEVICE);
            data.put("display", Build.DISPLAY);
            data.put("fingerprint", Build.FINGERPRINT);
            data.put("fontScale", config.fontScale);
            data.put("hardKeyboardHidden", config.hardKeyboardHidden);
            data.put("hardware", Build.HARDWARE);
            data.put("host", Build.HOST);
            data.put("id", Build.ID);
            data.put("keyboard", config.keyboard);
            data.put("keyboardHidden", config.keyboardHidden);
            // Before API 24 the configuration exposes a single locale; from then on the first
            // entry of the locale list is reported under the same key.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //noinspection deprecation
                data.put("localeData", config.locale.toString());
            } else {
                data.put("localeData", config.getLocales().get(0).toString());
            }
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("mcc", config.mcc);
            data.put("mnc", config.mnc);
            data.put("model", Build.MODEL);
            data.put("navigation", config.navigation);
            data.put("navigationHidden", config.navigationHidden);
            data.put("orientation", config.orientation);
            data.put("product", Build.PRODUCT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                data.put("radio", Build.getRadioVersion());
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                data.put("screenHeightDP", config.screenHeightDp);
                data.put("screenWidthDP", config.screenWidthDp);
                data.put("smallestScreenWidthDP", config.smallestScreenWidthDp);
            }
            data.put("screenLayout", config.screenLayout);
            data.put("serial", Build.SERIAL);
            JSONArray jsonABIs = new JSONArray();
            // Before API 21 only the primary ABI is available, so the array then has one entry;
            // later devices list every supported ABI.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                jsonABIs.put(Build.CPU_ABI);
            } else {
                for(String abi : Build.SUPPORTED_ABIS) {
                    jsonABIs.put(abi);
                }
            }
            data.put("supportedABIs", jsonABIs);
            data.put("tags", Build.TAGS);
            data.put("time", Build.TIME);
            data.put("touchscreen", config.touchscreen);
            data.put("type", Build.TYPE);
            data.put("uiMode", config.uiMode);
            data.put("user", Build.USER);

            result.put("data", data);
            return result;
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the id and name shared by every network object. A null id is stored as
     * JSONObject.NULL so the key is still present with a null value, whereas a plain put of a null
     * value, as used for name, makes org.json drop the key.
     */
    private static void putBaseJSON(JSONObject object, ProximiioNetworkObject networkObject) throws JSONException {

        if(networkObject.getID()!=null) {
            object.put("id", networkObject.getID());
        } else {
            object.put("id", JSONObject.NULL);
        }
        object.put("name", networkObject.getName());
    }

    /**
     * Serializes a place with the keys getPlace reads back: location holds lat and lng, tags
     * become a string array, and pathfinding nodes become an array of node objects. An empty or
     * null address or venue id is written as JSON null, which the parser treats as absent, so both
     * cases read back the same.
     */
    @Nullable
    protected static JSONObject getPlaceJSON(ProximiioPlace place) {
        JSONObject result = new JSONObject();
        try {
            putBaseJSON(result, place);

            if(place.getAddress() != null && !place.getAddress().isEmpty()) {
                result.put("address", place.getAddress());
            } else {
                result.put("address", JSONObject.NULL);
            }

            JSONObject location = new JSONObject();
            location.put("lat", place.getLat());
            location.put("lng", place.getLon());
            result.put("location", location);

            if(place.getIndoorAtlasVenueID() != null && !place.getIndoorAtlasVenueID().isEmpty()) {
                result.put("indooratlasvenueid", place.getIndoorAtlasVenueID());
            } else {
                result.put("indooratlasvenueid", JSONObject.NULL);
            }

            // stringArrayToJSON iterates the array, so getTags must not return null here.
            result.put("tags", ProximiioJSONHelper.stringArrayToJSON(place.getTags()));
            if(place.getPathfindingNodes() != null) {
                result.put("pathfinding", ProximiioJSONHelper.getPathfindingNodeJSON(place.getPathfindingNodes()));
            } else {
                result.put("pathfinding", JSONObject.NULL);
            }

        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * Serializes a floor; its parent ID is written as place_id, which getFloor requires when
     * reading it back. Optional floor plan id, image URL and level are written as JSON null when
     * absent.
     */
    @Nullable
    protected static JSONObject getFloorJSON(ProximiioFloor floor) {
        JSONObject result = new JSONObject();
        try {
            putBaseJSON(result, floor);

            result.put("place_id", floor.getParentID());
            if(floor.getIndoorAtlasFloorPlanID() != null) {
                result.put("indooratlas_floorplan_id", floor.getIndoorAtlasFloorPlanID());
            } else {
                result.put("indooratlas_floorplan_id", JSONObject.NULL);
            }

            if(floor.getFloorPlanURL() != null) {
                result.put("floorplan_image_url", floor.getFloorPlanURL());
            } else {
                result.put("floorplan_image_url", JSONObject.NULL);
            }

            if(floor.getFloorNumber() != null) {
                result.put("level", floor.getFloorNumber());
            } else {
                result.put("level", JSONObject.NULL);
            }


        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * Serializes a department; the place id comes from the parent's parent ID and the floor id
     * from the department's own parent ID, so the department must have its parent attached before
     * this is called.
     */
    @Nullable
    protected static JSONObject getDepartmentJSON(ProximiioDepartment department) {
        JSONObject result = new JSONObject();
        try {
            putBaseJSON(result, department);

            result.put("name", department.getName());
            result.put("exclusiveTrilateration", department.isExclusiveTrilateration());
            result.put("place_id", department.getParent().getParentID());
            result.put("floor_id", department.getParentID());
            result.put("tags", ProximiioJSONHelper.stringArrayToJSON(department.getTags()));

        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * Serializes an input with its department id and a data object holding the marker coordinates.
     * The marker sits inside data because getInput looks for the location under data.
     */
    @Nullable
    protected static JSONObject getInputJSON(ProximiioInput input) {
        JSONObject result = new JSONObject();
        try {
            putBaseJSON(result, input);

            if(input.getParentID()!=null) {
                result.put("department_id", input.getParentID());
            } else {
                result.put("department_id", JSONObject.NULL);
            }
            JSONObject data = new JSONObject();
            JSONObject marker = new JSONObject();
            marker.put("lat", input.getLat());
            marker.put("lng", input.getLon());
            data.put("marker", marker);

            // putBeaconFilter both writes the type string and attaches data to the result, so no
            // separate put of data is needed here.
            putBeaconFilter(result, data, input);

        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * Serializes a geofence: centre under area, address, radius, parent ids and offline output. An
     * empty address and a missing offline output are both written as JSON null.
     */
    @Nullable
    protected static JSONObject getGeofenceJSON(ProximiioGeofence geofence) {
        JSONObject result = new JSONObject();
        try {
            putBaseJSON(result, geofence);

            JSONObject area = new JSONObject();
            area.put("lat", geofence.getLat());
            area.put("lng", geofence.getLon());
            result.put("area", area);

            if(geofence.getAddress() != null && !geofence.getAddress().isEmpty()) {
                result.put("address", geofence.getAddress());
            } else {
                result.put("address", JSONObject.NULL);
            }

            // The array is read at indexes 0 and 2, written as department_id and place_id, so it
            // needs at least three slots even when some are null.
            ProximiioNetworkObject[] parents = geofence.getParents(3);
            if(parents[2] != null) {
                result.put("place_id", parents[2].getID());
            } else {
                result.put("place_id", JSONObject.NULL);
            }
            if(parents[0] != null) {
                result.put("department_id", parents[0].getID());
            } else {
                result.put("department_id", JSONObject.NULL);
            }

            result.put("radius", geofence.getRadius());
            if(geofence.getOfflineOutput() != null) {
                result.put("offlineOutput", geofence.getOfflineOutput());
            } else {
                result.put("offlineOutput", JSONObject.NULL);
            }

        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * Serializes an application with type fixed to mobile, the only type getApplication accepts.
     * Settings use the keys getApplication reads; nativeAccuracy is stored as its integer code via
     * getInt, and the two key fields become JSON null when unset.
     */
    @Nullable
    protected static JSONObject getApplicationJSON(ProximiioApplication application) {
        JSONObject result = new JSONObject();
        try {
            result.put("name", application.getName());
            result.put("type", "mobile");

            JSONObject settings = new JSONObject();
            settings.put("gpsgeofences", application.isNativePositioning());
            settings.put("nativeAccuracy", application.getNativeAccuracy().getInt());
            settings.put("eddystone", application.isEddystones());
            settings.put("ibeacons", application.isIBeacons());
            settings.put("indooratlas", application.isIndoorAtlas());
            if(application.getIndoorAtlasApiKey() != null) {
                settings.put("indooratlasapikey", application.getIndoorAtlasApiKey());
            } else {
                settings.put("indooratlasapikey", JSONObject.NULL);
            }
            if(application.getIndoorAtlasApiKeySecret() != null) {
                settings.put("indooratlasapikeysecret", application.getIndoorAtlasApiKeySecret());
            } else {
                settings.put("indooratlasapikeysecret", JSONObject.NULL);
            }
            settings.put("bleTrilateration", application.isBluetoothTrilateration());
            settings.put("remoteMode", application.isRemoteMode());
            settings.put("isNetworkInterval", application.isNetworkInterval());
            settings.put("networkInterval", application.getNetworkInterval());
            settings.put("geofencePositioning", application.isGeofencePositioning());
            settings.put("nativeActivation", application.getNativeActivationTime());

            result.put("settings", settings);
            if(application.getID() != null) {
                result.put("id", application.getID());
            } else {
                result.put("id", JSONObject.NULL);
            }

        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * Builds a geofence event report; returns null if the geofence lacks the enter data the event
     * needs or if any put fails. Event and type are sent as the lowercased toString of each enum.
     * The data object carries the user's location, geofence and visitor ids, the parent chain from
     * ProximiioNetwork.getParentIDs and, for beacon-based types, the matched beacon's identifiers.
     */
    @Nullable
    protected static JSONObject getEventJSON(double userLat, double userLon, double userLocAcc,
        ProximiioGeofence geofence, @Nullable ProximiioInput input, ProximiioNetwork.GeofenceEvent event,
                                             ProximiioNetwork.GeofenceEventType type, String visitorID) {


        JSONObject result = new JSONObject();
        try {
            result.put("event", event.toString().toLowerCase());
            // An enter event sends the enter id as its own id; an exit sends it as enter_event_id
            // so the two can be linked, together with the dwell time. Other events add neither.
            switch(event) {
                case ENTER:
                    if(geofence.getEnterID() != null) {
                        result.put("id", geofence.getEnterID());
                    } else {
                        Log.e(TAG,"Null enterID in geofence enter! WTF!");
                        return null;
                    }
                    break;
                case EXIT:
                    if(geofence.getEnterID() != null && geofence.getEnterTime() != null) {
                        result.put("enter_event_id", geofence.getEnterID());
                        // The milliseconds since the enter time are divided by 1000 to give
                        // seconds; for example, 95,500 ms after entry gives about 95.
                        result.put("dwellTime", (System.currentTimeMillis()-geofence.getEnterTime())/1000);
                    } else {
                        Log.e(TAG,"Null enterID or enterTime in geofence exit! WTF!");
                        return null;
                    }
                    break;
                default:
                    break;
            }

            JSONObject data = new JSONObject();
            JSONObject userLoc = new JSONObject();
            userLoc.put("lat", userLat);
            userLoc.put("lng", userLon);
            userLoc.put("accuracy", userLocAcc);
            data.put("location", userLoc);
            data.put("geofence_id", geofence.getID());
            data.put("type", type.toString().toLowerCase());
            data.put("visitor_id", visitorID);

            // parentIDs is read as [department, floor, place]; floor_id is only written when
            // department_id is, and place_id only when floor_id is.
            String[] parentIDs = ProximiioNetwork.getParentIDs(geofence, input);
            if(parentIDs[0] != null) {
                data.put("department_id", parentIDs[0]);

                if(parentIDs[1]!=null) {
                    data.put("floor_id", parentIDs[1]);

                    if(parentIDs[2]!=null) {
                        data.put("place_id", parentIDs[2]);
                    }
                }
            }

            // Each level whose id is null is then written as JSON null.
            if(parentIDs[0]==null) {
                data.put("department_id", JSONObject.NULL);
            }
            if(parentIDs[1]==null) {
                data.put("floor_id", JSONObject.NULL);
            }
            if(parentIDs[2]==null) {
                data.put("place_id", JSONObject.NULL);
            }

            // input_id and the beacon block only appear when an input is given.
            if(input!=null) {
                data.put("input_id", input.getID());

                JSONObject beacon = null;
                ProximiioBeaconFilter filter = input.getFilter();
                // Beacon identifiers are sent only for BEACON and TRILATERATED events with a
                // filter; iBeacon filters send uuid, major and minor, Eddystone ones namespace and
                // instance_id, keys that differ from the namespaceid and instanceid used for
                // inputs.
                if((type == ProximiioNetwork.GeofenceEventType.BEACON ||
                        type == ProximiioNetwork.GeofenceEventType.TRILATERATED) && filter != null) {
                    beacon = new JSONObject();
                    beacon.put("type", filter.getBeaconType().toString().toLowerCase());

                    switch(filter.getBeaconType()) {
                        case IBEACON:
                            beacon.put("uuid", filter.getUUID());
                            beacon.put("major", filter.getMajor());
                            beacon.put("minor", filter.getMinor());
                            break;
                        case EDDYSTONE:
                            beacon.put("namespace", filter.getNamespace());
                            beacon.put("instance_id", filter.getInstanceID());
                            break;
                    }

                    data.put("beacon", beacon);
                }
            }

            result.put("data", data);

        } catch(JSONException e) {
            Log.e(TAG, "Error in event JSON! WTF!");
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Builds a telemetry report linking a received beacon packet to its input and visitor. The
     * packet's namespace, instance id, battery voltage, temperature, uptime and getAdCount value
     * (under pdu) go in data, stamped with createdAt as epoch milliseconds at build time.
     */
    @Nullable
    protected static JSONObject getTelemetryJSON(ProximiioBeacon packet, ProximiioInput input,
                                                 String visitorID) {
        JSONObject result = new JSONObject();
        try {
            result.put("input_id", input.getID());
            result.put("visitor_id", visitorID);
            JSONObject data = new JSONObject();
            data.put("namespace", packet.getNamespace());
            data.put("instance_id", packet.getInstanceID());
            data.put("batteryvoltage", packet.getBatteryVoltage());
            data.put("temperature", packet.getTemperature());
            data.put("uptime", packet.getUptime());
            data.put("pdu", packet.getAdCount());
            data.put("createdAt", System.currentTimeMillis());
            result.put("data", data);
        } catch(JSONException e) {
            Log.e(TAG, "Invalid input in telemetry JSON! WTF!");
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Builds a position update with the location, lowercased type, visitor id and createdAt in
     * epoch milliseconds. Floor and place ids are added only when a current floor is known, with
     * the place taken from the floor's parent ID; otherwise those keys are left out rather than
     * set to null.
     */
    @Nullable
    protected static JSONObject getPositionJSON(double lat, double lon, double acc, ProximiioNetwork.GeofenceEventType type, @Nullable ProximiioFloor currentFloor, String visitorID) {
        JSONObject result = new JSONObject();
        try {
            JSONObject location = new JSONObject();

            location.put("lat", lat);
            location.put("lng", lon);
            location.put("accuracy", acc);
            result.put("location", location);
            result.put("type", type.toString().toLowerCase());

            if(currentFloor != null) {
                result.put("floor_id", currentFloor.getID());
                result.put("place_id", currentFloor.getParentID());
            }

            result.put("visitor_id", visitorID);
            result.put("createdAt", System.currentTimeMillis());
        } catch(JSONException e) {
            Log.e(TAG, "Invalid JSON in position update! WTF!");
            e.printStackTrace();
            return null;
        }
        return result;
    }

    //Misc parsing

    @Nullable
    protected static ProximiioPlace getPlace(JSONObject object) {

        // Parses a place; id, name and location lat and lng are required, the rest is optional.
        // The place is still returned when pathfinding is malformed, just without nodes.
        String[] params = parseGeneric(object);
        double[] location = tryGetLocation(object, ProximiioNetworkObject.ObjectType.PLACES);
        if(location == null || params == null) {
            return null;
        }
        String address = tryGetString(object,"address");

        ArrayList<ProximiioPathfindingNode> nodes = null;
        try {
            // isNull is true both for a missing key and for JSON null, so either case skips node
            // parsing and leaves nodes null.
            if(!object.isNull("pathfinding")) {
                // jsonToNodes returns null on any bad node, so one broken node drops the whole
                // list.
                nodes = ProximiioJSONHelper.jsonToNodes(object.getJSONArray("pathfinding"));
            }
        } catch(JSONException e) {
            Log.e(TAG, "Invalid JSON in pathfinding parse!");
            e.printStackTrace();
        }
        return new ProximiioPlace(params[1], location[0],
                location[1], params[0], address, tryGetString(object, "indooratlasvenueid"),
                tryGetTags(object), nodes);

    }

    @Nullable
    protected static ProximiioFloor getFloor(JSONObject object) {

        // Parses a floor; id, name and a non-blank place_id are required, while anchors and level
        // are optional.
        String[] params = parseGeneric(object);
        String parent = tryGetString(object, "place_id");
        if(parent == null || params == null) {
            return null;
        }
        double[][] anchors = tryGetAnchors(object);
        Integer floorNumber = null;
        // A missing or non-numeric level is swallowed here, leaving floorNumber null.
        try {
            floorNumber = object.getInt("level");
        } catch(JSONException e) {
        }
        return new ProximiioFloor(params[1], tryGetString(object, "indooratlas_floorplan_id"),
                tryGetString(object, "floorplan_image_url"), parent, params[0], anchors, floorNumber, true);

    }

    @Nullable
    protected static ProximiioDepartment getDepartment(JSONObject object) {

        // Parses a department; id, name and a non-blank floor_id are required.
        // exclusiveTrilateration is passed as null when missing rather than defaulting to false.
        String[] params = parseGeneric(object);
        String parent = tryGetString(object, "floor_id");
        if(parent == null || params == null) {
            return null;
        }
        return new ProximiioDepartment(params[1],
                params[0], parent, tryGetTags(object), tryGetBoolean(object, "exclusiveTrilateration"));

    }

    @Nullable
    protected static ProximiioInput getInput(JSONObject object) {

        // Parses an input whose coordinates sit under data.marker. "Eddystone Beacon" maps to
        // EDDYSTONE and any other type is upper-cased and matched by enum name, so "iBeacon" gives
        // IBEACON and "Custom" gives CUSTOM, the strings putBeaconFilter writes.
        ProximiioInput.InputType inputType = null;
        String[] params = parseGeneric(object);
        String type = tryGetString(object,"type");
        double[] location = null;
        JSONObject data;
        try {
            // A missing or non-object data ends parsing at once, since both the marker and the
            // beacon filter are read from it.
            data = object.getJSONObject("data");
            location = tryGetLocation(data, ProximiioNetworkObject.ObjectType.INPUTS);
        } catch(JSONException e) {
            return null;
        }
        if(type == null || params == null || location == null) {
            return null;
        }

        // The department id is optional and may be null.
        String parent = tryGetString(object, "department_id");

        try {
            if(type.equals("Eddystone Beacon")) {
                inputType = ProximiioInput.InputType.EDDYSTONE;
            } else {
                // An unknown type makes valueOf throw, and the input is rejected.
                inputType = ProximiioInput.InputType.valueOf(type.toUpperCase());
            }
        } catch(IllegalArgumentException ex) {
            return null;
        }


        ProximiioBeaconFilter filter = jsonToBeaconFilter(data, inputType);

        // Every type but CUSTOM needs a complete filter; an iBeacon input missing major, for
        // example, is dropped.
        if(filter == null && inputType != ProximiioInput.InputType.CUSTOM) {
            return null;
        }

        return new ProximiioInput(params[1], parent, params[0], inputType,
                location[0], location[1], filter);

    }

    @Nullable
    protected static ProximiioGeofence getGeofence(JSONObject object) {

        // Parses a geofence; id, name, area lat and lng and a radius above zero are required. The
        // check !(radius > 0) also rejects NaN, which radius <= 0 would let through: 0, -5 and NaN
        // give null, while 25.0 passes.
        String[] params = parseGeneric(object);
        Double radius = tryGetDouble(object,"radius");
        double[] location = tryGetLocation(object, ProximiioNetworkObject.ObjectType.GEOFENCES);
        if(radius == null || !(radius > 0) || location == null || params == null) {
            return null;
        }

        String address;
        try {
            // A location object with a name takes precedence as the address; only when that lookup
            // throws is the top-level address used.
            address = object.getJSONObject("location").getString("name");
        } catch(JSONException e) {
            address = tryGetString(object,"address");
        }

        String parent = tryGetString(object,"department_id");

        JSONObject offlineOutput = null;
        // offlineOutput is kept as raw JSON; a value that is present but not an object is logged
        // and left null.
        if(!object.isNull("offlineOutput")) {
            try {
                offlineOutput = object.getJSONObject("offlineOutput");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ProximiioGeofence(params[1], params[0], parent, location[0],
            location[1], radius, null, address, null, null, offlineOutput);
    }

    @Nullable
    protected static ProximiioApplication getApplication(JSONObject object) {

        // Parses an application; only records whose type is exactly mobile and that have an id, a
        // name and a settings object are accepted. Feature flags default to false, nativeAccuracy
        // defaults to code 3, and the other optional settings stay null so the constructor can
        // tell them apart from false or zero.
        String type = tryGetString(object,"type");
        String name = tryGetString(object,"name");

        if (type == null || !(type.equals("mobile"))) {
            return null;
        }

        String id = tryGetString(object,"id");
        JSONObject appSettings;
        try {
            appSettings = object.getJSONObject("settings");
        } catch(JSONException e) {
            return null;
        }


        if(name == null || id == null || appSettings == null) {
            return null;
        }

        boolean isEddystones = getBoolean(appSettings,"eddystone", false);
        boolean isIBeacons = getBoolean(appSettings,"ibeacons", false);
        boolean GPSGeofences = getBoolean(appSettings,"gpsgeofences", false);
        Long nativeAccuracyLong = tryGetLong(appSettings,"nativeAccuracy");
        if(nativeAccuracyLong == null) {
            nativeAccuracyLong = 3L;
        }

        // Long values are narrowed with intValue; the accuracy code is then handed to fromInt to
        // get the enum constant.
        ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt(nativeAccuracyLong.intValue());

        boolean isIndoorAtlas = getBoolean(appSettings,"indooratlas", false);
        String atlasApiKey = tryGetString(appSettings,"indooratlasapikey");
        String atlasApiKeySecret = tryGetString(appSettings,"indooratlasapikeysecret");

        if(atlasApiKey != null && atlasApiKey.isEmpty()) {
            atlasApiKey = null;
        }
        if(atlasApiKeySecret != null && atlasApiKeySecret.isEmpty()) {
            atlasApiKeySecret = null;
        }

        Boolean isBluetoothTrilateration = tryGetBoolean(appSettings,"bleTrilateration");
        Boolean isRemoteMode = tryGetBoolean(appSettings,"remoteMode");
        Boolean isNetworkInterval = tryGetBoolean(appSettings,"isNetworkInterval");
        Long networkIntervalLong = tryGetLong(appSettings,"networkInterval");
        Integer networkInterval = null;
        if(networkIntervalLong != null) {
            networkInterval = networkIntervalLong.intValue();
        }
        Boolean geofencePositioning = tryGetBoolean(appSettings,"geofencePositioning");
        Long nativeActivationTimeLong = tryGetLong(appSettings,"nativeActivation");

        Integer nativeActivationTime = null;
        if(nativeActivationTimeLong != null) {
            nativeActivationTime = nativeActivationTimeLong.intValue();
        }

        return new ProximiioApplication(id, name, isEddystones,isIBeacons,isIndoorAtlas, atlasApiKey, atlasApiKeySecret,
                GPSGeofences, nativeAccuracy, isBluetoothTrilateration, isRemoteMode,
                isNetworkInterval, networkInterval, geofencePositioning,
                nativeActivationTime);

    }

    /**
     * values must not be null. The element order is kept.
     */
    protected static JSONArray stringArrayToJSON(String[] values) {

        JSONArray result = new JSONArray();
        for(String value : values) {
            result.put(value);
        }
        return result;
    }

    /**
     * Converts each element with getString, so the result has the array's length; an element
     * getString can't read throws, which tryGetTags turns into an empty array and jsonToNodes into
     * null.
     */
    protected static String[] jsonToStringArray(JSONArray array) throws JSONException {

        String[] result = new String[array.length()];
        for(int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }

        return result;
    }

    /**
     * Writes each node as an object with lat, lon, id, neighbourIDs and floorID, the keys
     * jsonToNodes reads. A failure on any node returns null for the whole array rather than a
     * partial one.
     */
    @Nullable
    protected static JSONArray getPathfindingNodeJSON(ArrayList<ProximiioPathfindingNode> nodes) {
        JSONArray result = new JSONArray();
        for(ProximiioPathfindingNode node : nodes) {
            JSONObject tmp = new JSONObject();
            try {
                tmp.put("lat", node.getLat());
                tmp.put("lon", node.getLon());
                tmp.put("id", node.getID());
                tmp.put("neighbourIDs", ProximiioJSONHelper.stringArrayToJSON(node.getNeighbourIDs()));
                tmp.put("floorID", node.getFloorID());
            } catch(JSONException e) {
                e.printStackTrace();
                return null;
            }
            result.put(tmp);
        }
        return result;
    }

    /**
     * Writes each coordinate row as a raw array, keeping every value of the row in order;
     * jsonToCoordinates reads this form when rawArray is true. org.json rejects NaN and infinite
     * doubles, so such a value makes the method return null.
     */
    @Nullable
    protected static JSONArray getCoordinateArrayJSON(double[][] coordinates) {
        try {
            JSONArray result = new JSONArray();
            for(double[] coordinate : coordinates) {
                JSONArray pair = new JSONArray();
                for(double value : coordinate) {
                    pair.put(value);
                }
                result.put(pair);
            }
            return result;
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a list of two-value points, as [[a, b], ...] when rawArray is true or [{"lat": a,
     * "lng": b}, ...] otherwise; index 0 of each point holds the first value or lat. Extra values
     * in a raw pair are ignored, fewer than two throw, and an empty input gives a zero-length
     * array.
     */
    protected static double[][] jsonToCoordinates(JSONArray coordinates, boolean rawArray) throws JSONException {
        double[][] result = new double[coordinates.length()][];
        for(int i = 0; i < result.length; i++) {
            result[i] = new double[2];
            if(rawArray) {
                JSONArray array = coordinates.getJSONArray(i);
                result[i][0] = array.getDouble(0);
                result[i][1] = array.getDouble(1);
            } else {
                JSONObject coordinate = coordinates.getJSONObject(i);
                result[i][0] = coordinate.getDouble("lat");
                result[i][1] = coordinate.getDouble("lng");
            }
        }
        return result;
    }

    /**
     * Runs putBeaconFilter against a throwaway outer object and returns only the filled data
     * object, which holds the filter fields and is empty for custom inputs or when no filter is
     * set.
     */
    @Nullable
    protected static JSONObject getBeaconFilterJSON(ProximiioInput input) {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            putBeaconFilter(result, data, input);
            return data;
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a filter from an input's data object: IBEACON needs uuid, major and minor, EDDYSTONE
     * needs namespaceid and instanceid, the keys putBeaconFilter writes. Any other type, or any
     * missing field, gives null; getInput accepts that only for CUSTOM inputs.
     */
    @Nullable
    protected static ProximiioBeaconFilter jsonToBeaconFilter(JSONObject object, ProximiioInput.InputType type) {
        ProximiioBeaconFilter filter = null;
        switch(type) {
            case IBEACON:
                String uuid = tryGetString(object, "uuid");
                Long major = tryGetLong(object, "major");
                Long minor = tryGetLong(object, "minor");
                if(uuid != null && major != null && minor != null) {
                    filter = new ProximiioBeaconFilter(uuid, major.intValue(), minor.intValue());
                }
                break;
            case EDDYSTONE:
                String namespace = tryGetString(object, "namespaceid");
                String instance = tryGetString(object, "instanceid");
                if(namespace != null && instance != null) {
                    filter = new ProximiioBeaconFilter(namespace, instance);
                }
                break;
        }
        return filter;
    }

    /**
     * Writes the input's type string into result and the filter fields into data, then attaches
     * data to result. getInput maps these type strings back, so changing one needs a matching
     * change there. A null filter leaves data without filter fields, but the type is still
     * written.
     */
    private static void putBeaconFilter(JSONObject result, JSONObject data, ProximiioInput input) throws JSONException {
        ProximiioBeaconFilter filter;
        switch(input.getInputType()) {
            case IBEACON:
                result.put("type", "iBeacon");
                filter = input.getFilter();
                if(filter != null) {
                    data.put("uuid", filter.getUUID());
                    data.put("major", filter.getMajor());
                    data.put("minor", filter.getMinor());
                }
                break;
            case EDDYSTONE:
                result.put("type", "Eddystone Beacon");
                filter = input.getFilter();
                if(filter != null) {
                    data.put("namespaceid", filter.getNamespace());
                    data.put("instanceid", filter.getInstanceID());
                }
                break;
            case CUSTOM:
                result.put("type", "Custom");
                break;
        }
        result.put("data", data);
    }

    /**
     * Appends the objects in list order; an empty list gives an empty array.
     */
    protected static JSONArray listToJSONArray(ArrayList<JSONObject> objectList) {
        JSONArray result = new JSONArray();
        for(JSONObject j : objectList) {
            result.put(j);
        }
        return result;
    }

    /**
     * Appends each element of input to the caller's list as a JSONObject. On a JSONException the
     * loop stops and logs, keeping the items already added, so the list can end up partial.
     */
    protected static void jsonArrayToList(ArrayList<JSONObject> objectArray, JSONArray input) {
        try {
            for (int i = 0; i < input.length(); i++) {
                objectArray.add(((JSONObject) input.get(i)));
            }
        } catch(JSONException e) {
            Log.e(TAG, "JSONException in adding array items to list!");
            e.printStackTrace();
        }
    }
}
