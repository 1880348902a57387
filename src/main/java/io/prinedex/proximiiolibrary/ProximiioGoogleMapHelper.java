/*
 * Connects a Google Map to a Proximiio instance and draws what that instance reports: the user's
 * position and heading, a floor plan image, input and geofence markers, accuracy circles, an arrow
 * showing the user's floor, and routes between floors. Proximiio callbacks go to setPosition,
 * setFloor and the marker methods. Map callbacks handle route taps, stop following on user
 * gestures, and forward clustering events. Rotation sensor events are averaged into a heading that
 * turns the camera. The map callbacks run only if the host registers this object as the map's
 * listener, because the class never does so itself. The host also calls onResume, onPause and
 * destroy. Objects that arrive before the first application activation wait in markerQueue until
 * the cluster manager exists.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class implements six listener interfaces so that one object can serve as the map's camera,
 * click, marker and location-button listener and as a sensor listener.
 */
@SuppressWarnings({"MissingPermission", "unused"})
public class ProximiioGoogleMapHelper implements SensorEventListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener {

    // An abstract class with empty bodies, so hosts override only the callbacks they need.
    // changedFloor runs from setFloor and at once from setListener, and it gets null when no floor
    // is shown.
    public static abstract class Listener {

        /**
         *
         * @param floor Floor which was changed to
         */
        public void changedFloor(@Nullable ProximiioFloor floor) { }

    }

    // The chosen value goes to ProximiioMapRenderer when it is created and again in
    // setClusterMarkers. This class never reads it to decide on clustering.
    public enum ClusterState {
        /**
         * Never cluster markers
         */
        NEVER_CLUSTER,

        /**
         * Always cluster markers
         */
        ALWAYS_CLUSTER,

        /**
         * Use application zoom limits to determine clustering
         */
        USE_APPLICATION

    }

    // Collects options with defaults and passes them to the private helper constructor. The
    // argument order in build must match that constructor's parameter list exactly.
    public static class Builder {
        private Context context;
        private GoogleMap googleMap;
        private boolean positioning;
        private boolean showFloorPlan;
        private boolean showInputMarkers;
        private boolean showGeofenceMarkers;
        private boolean showHeatMap;
        private boolean showFloorIndicator;
        private boolean pathfinding;
        private boolean followPositioning;
        private boolean autoRotateAndFollow;
        private int maxHeatMapEntries;
        private int pathWidth;
        private double pathEndDistance;
        private ClusterState clusterMarkers;
        private @Nullable String floorID;
        private int pathColor;
        private int heatMapColor;
        private float inputMarkerColor;
        private float geofenceMarkerColor;
        private int geofenceMarkerRadiusColor;
        private float initialPositioningZoom;
        private @Nullable Listener listener;
        private @Nullable String[] includeMarkers;
        private @Nullable String[] excludeMarkers;

        /**
         * Create new builder instance
         * @param context Context
         * @param googleMap Google map
         */
        public Builder(@NonNull Context context, @NonNull GoogleMap googleMap) {
            // Both references are stored as given. The helper uses the context for the sensor
            // service, the Proximiio instance, the cluster manager and floor plan requests.
            this.context = context;
            this.googleMap = googleMap;

            // Defaults: every layer is shown, positioning and following are on, and auto-rotation
            // is off until asked for.
            showFloorPlan = true;
            showInputMarkers = true;
            showGeofenceMarkers = true;
            showHeatMap = true;
            showFloorIndicator = true;
            pathfinding = true;
            positioning = true;
            followPositioning = true;
            autoRotateAndFollow = false;
            maxHeatMapEntries = 25;
            pathWidth = 5;
            pathEndDistance = 2.0;
            clusterMarkers = ClusterState.USE_APPLICATION;
            floorID = null;
            pathColor = Color.RED;
            // Fill colours are ARGB ints. This default has a small alpha, so overlapping heat
            // circles stay see-through.
            heatMapColor = 0x0D0000FF;
            // Marker colours are hues from BitmapDescriptorFactory, which is why these fields are
            // floats and not ARGB ints.
            inputMarkerColor = BitmapDescriptorFactory.HUE_BLUE;
            geofenceMarkerColor = BitmapDescriptorFactory.HUE_RED;
            geofenceMarkerRadiusColor = 0x33FF0000;
            // Used only for the camera jump on the first fix after positioning is enabled.
            initialPositioningZoom = 19.5f;
            // Null lists mean no id filtering, because passCheck returns true for a null list.
            includeMarkers = null;
            excludeMarkers = null;
            listener = null;
        }

        /**
         * Enable/disable own positioning
         * @param positioning Enable/disable
         * @return This builder instance
         */
        public Builder positioning(boolean positioning) {
            // The helper treats a false value as a no-op at construction, because its own
            // positioning field starts false.
            this.positioning = positioning;
            return this;
        }

        /**
         * Show floor plan
         * @param showFloorPlan Show/hide
         * @return This builder instance
         */
        public Builder showFloorPlan(boolean showFloorPlan) {
            this.showFloorPlan = showFloorPlan;
            return this;
        }

        /**
         * Show input markers
         * @param showInputMarkers Show/hide
         * @return This builder instance
         */
        public Builder showInputMarkers(boolean showInputMarkers) {
            this.showInputMarkers = showInputMarkers;
            return this;
        }

        /**
         * Show geofence markers
         * @param showGeofenceMarkers Show/hide
         * @return This builder instance
         */
        public Builder showGeofenceMarkers(boolean showGeofenceMarkers) {
            this.showGeofenceMarkers = showGeofenceMarkers;
            return this;
        }

        /**
         * Show position accuracy heat map
         * @param showHeatMap Show/hide
         * @return This builder instance
         */
        public Builder showPositionHeatMap(boolean showHeatMap) {
            this.showHeatMap = showHeatMap;
            return this;
        }

        /**
         * Show position floor indicator
         * @param showFloorIndicator Show/hide
         * @return This builder instance
         */
        public Builder showFloorIndicator(boolean showFloorIndicator) {
            this.showFloorIndicator = showFloorIndicator;
            return this;
        }

        /**
         * Enable/disable pathfinding
         * @param pathfinding Enable/disable
         * @return This builder instance
         */
        public Builder pathfinding(boolean pathfinding) {
            this.pathfinding = pathfinding;
            return this;
        }

        /**
         * Follow position on map
         * @param followPositioning Enable/disable
         * @return This builder instance
         */
        public Builder followPositioning(boolean followPositioning) {
            this.followPositioning = followPositioning;
            return this;
        }

        /**
         * Auto rotate map and follow position
         * @param autoRotateAndFollow Enable/disable
         * @return This builder instance
         */
        public Builder autoRotateAndFollow(boolean autoRotateAndFollow) {
            this.autoRotateAndFollow = autoRotateAndFollow;
            return this;
        }

        /**
         * Set maximum amount of heat map entries
         * @param maxHeatMapEntries Amount
         * @return This builder instance
         */
        public Builder heatMapEntries(int maxHeatMapEntries) {
            // No range check is done. With 0, setPosition adds each new circle and removes it at
            // once, so no circles stay on the map.
            this.maxHeatMapEntries = maxHeatMapEntries;
            return this;
        }

        /**
         * Set path polyline width
         * @param pathWidth Width
         * @return This builder instance
         */
        public Builder pathWidth(int pathWidth) {
            // Width in pixels, applied to route polylines only and not to the floor-change arrows.
            this.pathWidth = pathWidth;
            return this;
        }

        /**
         * Set distance from the end of path to consider it arrived [m]
         * @param pathEndDistance Distance
         * @return This builder instance
         */
        public Builder pathEndDistance(double pathEndDistance) {
            // Metres passed to ProximiioPathfindingResult.isFinished on each fix. When that
            // returns true, the route is cleared.
            this.pathEndDistance = pathEndDistance;
            return this;
        }

        /**
         * Path overlay color
         * @param pathColor Argb color int
         * @return This builder instance
         */
        public Builder pathColor(int pathColor) {
            this.pathColor = pathColor;
            return this;
        }

        /**
         * Heat map overlay color
         * @param heatMapColor Argb color int
         * @return This builder instance
         */
        public Builder heatMapColor(int heatMapColor) {
            this.heatMapColor = heatMapColor;
            return this;
        }

        /**
         * Input marker icon color
         * @param inputMarkerColor Color
         * @return This builder instance
         */
        public Builder inputMarkerColor(float inputMarkerColor) {
            this.inputMarkerColor = inputMarkerColor;
            return this;
        }

        /**
         * Geofence marker color
         * @param geofenceMarkerColor Color
         * @return This builder instance
         */
        public Builder geofenceMarkerColor(float geofenceMarkerColor) {
            this.geofenceMarkerColor = geofenceMarkerColor;
            return this;
        }

        /**
         * Geofence marker radius (radius on map) color
         * @param geofenceMarkerRadiusColor Color
         * @return This builder instance
         */
        public Builder geofenceMarkerRadiusColor(int geofenceMarkerRadiusColor) {
            this.geofenceMarkerRadiusColor = geofenceMarkerRadiusColor;
            return this;
        }

        /**
         * Set default clustering type for markers
         * @param clusterMarkers Clustering type
         * @return This builder instance
         */
        public Builder clusterMarkers(ClusterState clusterMarkers) {
            this.clusterMarkers = clusterMarkers;
            return this;
        }

        /**
         * Use specific floor or automatically set floor to the one that the visitor is on
         * @param floorID Floor ID
         * @return This builder instance
         */
        public Builder floorID(@Nullable String floorID) {
            // A non-null id pins the view. The helper switches to that floor when a floor with
            // this id arrives through addedFloor, and only if no floor is shown yet.
            this.floorID = floorID;
            return this;
        }

        /**
         * Zoom level on initial position
         * @param initialPositioningZoom Zoom level
         * @return This builder instance
         */
        public Builder initialPositioningZoom(float initialPositioningZoom) {
            this.initialPositioningZoom = initialPositioningZoom;
            return this;
        }

        /**
         * Marker ids to include on the map
         * @param includeMarkers Marker ids to include
         * @return This builder instance
         */
        public Builder includeMarkers(@Nullable String[] includeMarkers) {
            // When non-null, only ids in this array pass passInclude. It is combined with
            // excludeMarkers, so an id must pass both.
            this.includeMarkers = includeMarkers;
            return this;
        }

        /**
         * Marker ids to exclude on the map
         * @param excludeMarkers Marker ids to exclude
         * @return This builder instance
         */
        public Builder excludeMarkers(@Nullable String[] excludeMarkers) {
            // When non-null, any id in this array fails passExclude, even if includeMarkers lists
            // it.
            this.excludeMarkers = excludeMarkers;
            return this;
        }

        /**
         * Set listener for callbacks
         * @param listener Listener callbacks
         * @return This builder instance
         */
        public Builder listener(Listener listener) {
            // Null is accepted, and the helper checks for it before each callback.
            this.listener = listener;
            return this;
        }

        /**
         * Build GoogleMapHelper instance
         * @return GoogleMapHelper instance
         */
        public ProximiioGoogleMapHelper build() {
            // Each call builds a separate helper, and each helper adds its own listener to
            // Proximiio in its constructor.
            return new ProximiioGoogleMapHelper(context, googleMap, positioning, showFloorPlan, showInputMarkers,
                    showGeofenceMarkers, showHeatMap, showFloorIndicator, pathfinding, followPositioning,
                    autoRotateAndFollow, maxHeatMapEntries, pathWidth, pathEndDistance, pathColor, heatMapColor,
                    inputMarkerColor, geofenceMarkerColor, geofenceMarkerRadiusColor, clusterMarkers, floorID,
                    initialPositioningZoom, includeMarkers, excludeMarkers, listener);
        }
    }

    // Passed as the sampling period to SensorManager.registerListener, which takes microseconds,
    // so this asks for about one sample per second.
    private static final int HEADING_UPDATE_RATE = 1000000;
    // Counted in whole seconds against nanoTime differences that use integer division. An elapsed
    // time of 4.9 s gives 4, which is not above 4, and 5.0 s gives 5, which is. So sensor-driven
    // camera moves are at least 5 s apart.
    private static final int MIN_MAP_UPDATE_RATE = 4;
    // Size of the ring buffer of azimuth samples that onSensorChanged averages.
    private static final int SAMPLES = 14;

    private Context context;
    private GoogleMap map;

    private boolean positioning;
    private boolean showFloorPlan;
    private boolean showInputMarkers;
    private boolean showGeofenceMarkers;
    private boolean showHeatMap;
    private boolean showFloorIndicator;
    private boolean pathfinding;
    private boolean followPositioning;
    // The live follow state. User gestures clear it, and the location button, auto-rotation and
    // setFollowPositioning set it. followPositioning is only the configured wish, and panning
    // needs both to be true.
    private boolean followingPositioning;
    private boolean autoRotateAndFollow;
    private int maxHeatMapEntries;
    private int pathWidth;
    private double pathEndDistance;
    private ClusterState clusterMarkers;
    private @Nullable String floorID;
    private float initialPositioningZoom;

    // True only after setMyLocationEnabled(true) has succeeded. tryEnableLocation and
    // tryDisableLocation check it so that each acts once.
    private boolean locationEnabled;
    private int pathColor;
    private int heatMapColor;
    private float inputMarkerColor;
    private float geofenceMarkerColor;
    private int geofenceMarkerRadiusColor;
    private @Nullable String[] includeMarkers;
    private @Nullable String[] excludeMarkers;

    private Marker floorIndicator;
    // Result of comparing realFloor with currentFloor. Its sign picks the up or down arrow, and 0
    // means no indicator.
    private int floorIndicatorStatus;
    // Set by the map through the LocationSource installed in setPositioning, and null while the
    // map has that source deactivated.
    private LocationSource.OnLocationChangedListener locationListener;
    private @Nullable Location lastLocation;
    // The floor on display. It differs from realFloor, the floor Proximiio reports for the user,
    // when the user browses floors or floorID pins a floor.
    private @Nullable ProximiioFloor currentFloor;
    private @Nullable ProximiioFloor realFloor;
    // Index of currentFloor in currentFloors. floorUp and floorDown may push it one step out of
    // range, and setFloorFromIndex then moves it back.
    private int currentFloorIndex;

    // Route polylines grouped by floor id, so a floor change shows only the parts for that floor.
    private HashMap<String, ArrayList<Polyline>> pathPolylines;
    // Non-null while a route is drawn. It makes a map tap clear the route instead of planning one,
    // and each fix checks it for arrival.
    private @Nullable ProximiioPathfindingResult pathInfo;
    private HashMap<String, ArrayList<GroundOverlay>> pathImages;
    // The shown floor's siblings, meaning the children of its parent, sorted with
    // ProximiioFloor.Comparator.
    private ArrayList<ProximiioFloor> currentFloors;
    // Every floor reported through addedFloor. setFloorID searches it for a pinned id.
    private ArrayList<ProximiioFloor> floors;
    // Every known input, shown or not. They are kept so markers can be rebuilt after floor or
    // filter changes.
    private ArrayList<ProximiioInput> inputs;
    private ArrayList<ProximiioGeofence> geofences;
    // The last finite, non-negative accuracy. It replaces invalid readings and sets heat circle
    // radii.
    private float previousAccuracy;
    // Whether the first-fix zoom has been done. disablePositioning resets it.
    private boolean zoomed;
    private ProximiioImageCallback imageCallback;
    // The previous fix. Each heat circle is drawn here once the position moves away from it.
    private LatLng heatMapPosition;
    private @Nullable GroundOverlay floorPlan;
    // Insertion order matters: the first key is the oldest circle, and that one is evicted first.
    // Each value is the floor id recorded when the circle was drawn.
    private LinkedHashMap<Circle, String> heatMapEntries;
    // Inputs and geofences that passed the filters before the cluster manager existed. A set, so
    // an object queued twice is held once.
    private HashSet<ProximiioNetworkObject> markerQueue;
    // Input id mapped to the item now in the cluster manager. Presence means the input is drawn.
    private HashMap<String, ProximiioMapItem> currentInputs;
    private HashMap<String, ProximiioMapItem> currentGeofences;
    // Radius circles opened by tapping a geofence marker, keyed by the tapped item.
    private HashMap<ProximiioMapItem, Circle> geofencesShown;
    // Created on the first activatedApplication. Until then, markers go to markerQueue.
    private @Nullable ClusterManager<ProximiioMapItem> clusterManager;
    private @Nullable ProximiioMapRenderer clusterRenderer;
    // While true, itemToMap adds items without clustering, so a batch of items is clustered once
    // by the caller.
    private boolean clusterInit;

    private Proximiio proximiio;
    private ProximiioListener proximiioListener;

    private SensorManager sensorManager;
    private Sensor sensor;
    // Degrees from the last fix's GeomagneticField. getBearing adds it to the sensor azimuth.
    private float declination;
    // Azimuth samples in radians. angleIndex is the next slot to write, and anglesFull shows that
    // the buffer has wrapped at least once.
    private double[] angles;
    private int angleIndex;
    private boolean anglesFull;
    // nanoTime of the last camera bearing update. It throttles sensor-driven updates.
    private long lastUpdate;
    // Circular mean of the buffered azimuths, in degrees.
    private double lastMean;

    private @Nullable Listener listener;

    private ProximiioGoogleMapHelper(Context context, GoogleMap map, boolean positioning,
                                     boolean showFloorPlan, boolean showInputMarkers, boolean showGeofenceMarkers,
                                     boolean showHeatMap, boolean showFloorIndicator, boolean pathfinding,
                                     boolean followPositioning, boolean autoRotateAndFollow, int maxHeatMapEntries,
                                     int pathWidth, double pathEndDistance, int pathColor, int heatMapColor,
                                     float inputMarkerColor, float geofenceMarkerColor,
                                     int geofenceMarkerRadiusColor, ClusterState clusterMarkers,
                                     @Nullable String floorID, float initialPositioningZoom,
                                     @Nullable String[] includeMarkers, @Nullable String[] excludeMarkers,
                                     @Nullable Listener listener) {
        this.context = context;
        this.map = map;
        this.showFloorPlan = showFloorPlan;
        this.showInputMarkers = showInputMarkers;
        this.showGeofenceMarkers = showGeofenceMarkers;
        this.showHeatMap = showHeatMap;
        this.showFloorIndicator = showFloorIndicator;
        this.pathfinding = pathfinding;
        this.followPositioning = followPositioning;
        this.autoRotateAndFollow = autoRotateAndFollow;
        this.maxHeatMapEntries = maxHeatMapEntries;
        this.pathWidth = pathWidth;
        this.pathEndDistance = pathEndDistance;
        this.clusterMarkers = clusterMarkers;
        this.floorID = floorID;
        this.pathColor = pathColor;
        this.heatMapColor = heatMapColor;
        this.inputMarkerColor = inputMarkerColor;
        this.geofenceMarkerColor = geofenceMarkerColor;
        this.geofenceMarkerRadiusColor = geofenceMarkerRadiusColor;
        this.initialPositioningZoom = initialPositioningZoom;
        this.includeMarkers = includeMarkers;
        this.excludeMarkers = excludeMarkers;
        this.listener = listener;

        // The collections are created before setPositioning and before the listener is registered,
        // because both can lead to calls that use them.
        pathPolylines = new HashMap<>();
        pathImages = new HashMap<>();
        currentFloors = new ArrayList<>();
        floors = new ArrayList<>();
        inputs = new ArrayList<>();
        geofences = new ArrayList<>();
        heatMapEntries = new LinkedHashMap<>();
        markerQueue = new HashSet<>();
        currentInputs = new HashMap<>();
        currentGeofences = new HashMap<>();
        geofencesShown = new HashMap<>();
        angles = new double[SAMPLES];
        // Starts true so the first fixes after the initial zoom pan the camera.
        followingPositioning = true;

        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

        //noinspection ConstantConditions
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Without a rotation vector sensor, auto-rotation is forced off, so no sensor registration
        // is tried.
        if(sensor == null) {
            this.autoRotateAndFollow = false;
        }

        // this.positioning still has its default false here. So true counts as a change that
        // enables location and installs the LocationSource, while false does nothing.
        setPositioning(positioning);

        // One callback instance serves every floor plan request, for whichever floor is current
        // when the image arrives.
        imageCallback = new ProximiioImageCallback() {
            @Override
            public void loaded(Bitmap bitmap, float width, float height, double[] pivot) {
                // The old overlay is removed before the new one is added, so two plans never
                // stack.
                deleteFloorPlan();

                // Checked again because the plan may have been hidden while the image was loading.
                if(ProximiioGoogleMapHelper.this.showFloorPlan) {
                    // pivot[0] and pivot[1] are used as latitude and longitude, and width and
                    // height as metres. zIndex 0 keeps the plan under the geofence circles (1),
                    // heat circles (2), routes (3), route arrows (4) and the floor indicator (5).
                    floorPlan = ProximiioGoogleMapHelper.this.map.addGroundOverlay(new GroundOverlayOptions()
                            .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .position(new LatLng(pivot[0], pivot[1]), width, height)
                            .zIndex(0));
                }
            }

            @Override
            public void failed() {
                // Each failure sends another request for the current floor with this same
                // callback.
                if(ProximiioGoogleMapHelper.this.showFloorPlan && currentFloor != null) {
                    currentFloor.requestFloorPlanImage(ProximiioGoogleMapHelper.this.context, this);
                }
            }
        };

        proximiio = ProximiioFactory.getProximiio(this.context);

        proximiioListener = new ProximiioListener() {
            @Override
            public void position(double lat, double lon, double accuracy) {
                // Every Proximiio fix goes through setPosition, which returns early when
                // positioning is off.
                setPosition(lat, lon, accuracy);
            }

            @Override
            public void changedFloor(@Nullable ProximiioFloor floor) {
                // The old real floor is kept so the check below can tell whether the view was
                // following it.
                ProximiioFloor previousRealFloor = ProximiioGoogleMapHelper.this.realFloor;

                ProximiioGoogleMapHelper.this.realFloor = floor;

                // The view follows the user's floor only without a pinned floorID, and only if no
                // floor is shown, or the shown floor was the old real floor, or the new floor is
                // not a sibling. Example: real floor goes from 1 to 2 while floor 1 is shown, so
                // the view moves to 2. If floor 3 is shown, the view stays.
                if(ProximiioGoogleMapHelper.this.floorID == null && (currentFloor == null
                        || currentFloor == previousRealFloor || !currentFloors.contains(floor))) {
                    setFloor(floor, true);
                } else if(currentFloor != null && previousRealFloor == null
                        && ProximiioGoogleMapHelper.this.realFloor != null) {
                    // The real floor is known for the first time while a floor is already on
                    // display, so only the arrow needs computing.
                    updateFloorIndicator();
                }
            }

            @Override
            public void addedFloor(ProximiioFloor floor) {
                // Recorded even when it is not displayed, so setFloorID can find it later.
                ProximiioGoogleMapHelper.this.floors.add(floor);

                // With a fixed floorID, the view switches to that floor the moment it arrives, but
                // only if no floor is shown yet. Otherwise a floor with the same parent as the
                // shown floor joins the floor list if not yet in it, and the list is re-sorted.
                // Parents are compared by reference.
                if(ProximiioGoogleMapHelper.this.floorID != null && currentFloor == null) {
                    // The pinned floor is applied the moment it arrives, with updateList true so
                    // its index is set.
                    if(ProximiioGoogleMapHelper.this.floorID.equals(floor.getID())) {
                        setFloor(floor, true);
                    }
                } else if(currentFloor != null && floor.getParent() != null
                        && floor.getParent() == currentFloor.getParent() && !currentFloors.contains(floor)) {
                    currentFloors.add(floor);
                    updateFloors();
                }
            }

            @Override
            public void updatedFloor(ProximiioFloor floor) {
                // Re-sorts only when the changed floor is a sibling, because its order among them
                // may have changed.
                if(currentFloors.contains(floor)) {
                    updateFloors();
                }
            }

            @Override
            public void removedFloor(ProximiioFloor floor) {
                // Removed from the sibling list only. floors and the shown floor stay as they are.
                currentFloors.remove(floor);
            }

            @Override
            public void addedInput(ProximiioInput input) {
                // Stored even when markers are hidden, so setShowInputMarkers(true) can draw it
                // later.
                ProximiioGoogleMapHelper.this.inputs.add(input);

                if(ProximiioGoogleMapHelper.this.showInputMarkers) {
                    possibleEntry(input);
                }
            }

            @Override
            public void addedGeofence(ProximiioGeofence geofence) {
                ProximiioGoogleMapHelper.this.geofences.add(geofence);

                if(ProximiioGoogleMapHelper.this.showGeofenceMarkers) {
                    possibleEntry(geofence);
                }
            }

            @Override
            public void updatedInput(ProximiioInput input) {
                // A non-null item means the input is drawn now. Otherwise it may qualify only
                // after this update.
                ProximiioMapItem item = currentInputs.get(input.getID());

                if(item != null) {
                    // Run again because the update may move the input to another floor or out of
                    // the filters.
                    if(testEntry(input)) {
                        item.setPosition(new LatLng(input.getLat(), input.getLon()));
                        item.setTitle(input.getName());

                        // The item and its rendered marker are both updated. getMarker gives null
                        // when the item is drawn inside a cluster.
                        if(clusterRenderer != null) {
                            Marker marker = clusterRenderer.getMarker(item);

                            if(marker != null) {
                                marker.setTitle(item.getTitle());
                                marker.setPosition(item.getPosition());
                            }
                        }
                    } else {
                        removedInput(input);
                        // Only its marker goes: it is still kept for later redraws.
                        ProximiioGoogleMapHelper.this.inputs.add(input);
                    }
                } else if(ProximiioGoogleMapHelper.this.showInputMarkers) {
                    // Not drawn before, but the update may now let it pass the floor and id
                    // checks.
                    possibleEntry(input);
                }
            }

            @Override
            public void updatedGeofence(ProximiioGeofence geofence) {
                ProximiioMapItem item = currentGeofences.get(geofence.getID());

                if(item != null) {
                    if(testEntry(geofence)) {
                        item.setPosition(new LatLng(geofence.getLat(), geofence.getLon()));
                        item.setTitle(geofence.getName());
                        item.setRadius(geofence.getRadius());

                        if(clusterRenderer != null) {
                            Marker marker = clusterRenderer.getMarker(item);

                            if(marker != null) {
                                marker.setTitle(item.getTitle());
                                marker.setPosition(item.getPosition());
                            }
                        }

                        // An open radius circle moves and resizes with its geofence.
                        Circle circle = geofencesShown.get(item);

                        if(circle != null) {
                            circle.setCenter(item.getPosition());
                            circle.setRadius(item.getRadius());
                        }
                    } else {
                        // The marker is removed, and the geofence goes back into the list because
                        // removedGeofence took it out.
                        removedGeofence(geofence);
                        ProximiioGoogleMapHelper.this.geofences.add(geofence);
                    }
                } else if(ProximiioGoogleMapHelper.this.showGeofenceMarkers) {
                    possibleEntry(geofence);
                }
            }

            @Override
            public void removedInput(ProximiioInput input) {
                // Both the list entry and the drawn item go. The cluster runs again so the marker
                // leaves the map.
                ProximiioGoogleMapHelper.this.inputs.remove(input);
                ProximiioMapItem item = currentInputs.remove(input.getID());

                if(item != null && clusterManager != null) {
                    clusterManager.removeItem(item);
                    clusterManager.cluster();
                }
            }

            @Override
            public void removedGeofence(ProximiioGeofence geofence) {
                ProximiioGoogleMapHelper.this.geofences.remove(geofence);
                ProximiioMapItem item = currentGeofences.remove(geofence.getID());

                // The item is dropped from the cluster and any open radius circle is removed from
                // the map.
                if(item != null && clusterManager != null) {
                    clusterManager.removeItem(item);

                    Circle circle = geofencesShown.get(item);

                    if(circle != null) {
                        circle.remove();
                    }

                    clusterManager.cluster();
                }
            }

            @Override
            public void itemsLoaded() {
                // Ends the load phase begun in the constructor, if it is still active, with a
                // single cluster pass over everything added meanwhile.
                if(clusterInit) {
                    clusterInit = false;

                    if(clusterManager != null) {
                        clusterManager.cluster();
                    }
                }
            }

            @Override
            public void activatedApplication(@NonNull ProximiioApplication application) {
                // The first activation builds the cluster manager and empties the queue. Later
                // activations only hand the new application to the renderer.
                if(clusterManager == null) {
                    setClusterManager(application);
                } else {
                    if(clusterRenderer != null) {
                        clusterRenderer.setApplication(application);
                    }
                }
            }
        };

        // Set before registration, so items reported during the first load are clustered once in
        // itemsLoaded.
        clusterInit = true;

        // Registered last, after all state exists, because callbacks may start arriving.
        proximiio.addListener(proximiioListener);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Goes back to the user's floor only when floor plans are shown, no floor is pinned, and
        // another floor is on display.
        if(showFloorPlan && floorID == null && currentFloor != realFloor) {
            setFloor(realFloor, true);
        }

        followingPositioning = true;

        // Returning false lets the map run its default action for this button.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A first tap plans a route from the last fix to the tapped point, and the next tap clears
        // it. Both need pathfinding, positioning, a shown floor and a fix.
        if(pathfinding && positioning && currentFloor != null && lastLocation != null) {
            if(pathInfo == null) {
                ProximiioPlace place = (ProximiioPlace) currentFloor.getParent();

                if(place != null) {
                    // The route starts on the user's real floor and ends on the floor on display,
                    // where the tap was made.
                    String fromFloorID = realFloor != null ? realFloor.getID() : null;
                    String toFloorID = currentFloor != null ? currentFloor.getID() : null;
                    ProximiioPathfindingResult result = place.getPath(lastLocation.getLatitude(), lastLocation.getLongitude(),
                            latLng.latitude, latLng.longitude, fromFloorID, toFloorID);

                    if(result != null) {
                        // Splits the route into runs per floor. Example: nodes A1, A2 on floor f1,
                        // then B1, B2 on f2. At B1, arrows are placed at A2 (toward f2) and at B1
                        // (toward f1), and A1–A2 is drawn on f1. B1–B2 is drawn after the loop.
                        ArrayList<LatLng> points = new ArrayList<>(result.getPath().size());
                        String currentFloorID = null;
                        double lat = 0.0;
                        double lon = 0.0;

                        for(ProximiioPathfindingNode node : result.getPath()) {
                            // The first node has no previous floor, so it never starts a split.
                            if(currentFloorID != null && !currentFloorID.equals(node.getFloorID())) {
                                addPathImage(currentFloorID, lat, lon, node.getFloorID());
                                // lat and lon still hold the previous node, which is the last
                                // point on the old floor.
                                addPathImage(node.getFloorID(), node.getLat(), node.getLon(), currentFloorID);
                                addPathPolyline(currentFloorID, points);

                                points.clear();
                            }

                            currentFloorID = node.getFloorID();
                            lat = node.getLat();
                            lon = node.getLon();

                            points.add(new LatLng(node.getLat(), node.getLon()));
                        }

                        // A final run with a single node is not drawn, because a polyline needs
                        // two points.
                        if(points.size() > 1) {
                            addPathPolyline(currentFloorID, points);
                        }

                        pathInfo = result;

                        // Hides the parts of the route that belong to other floors.
                        updatePathfindingFloor(this.currentFloor);
                    }
                }
            } else {
                deletePathfinding();
            }
        }
    }

    // Polylines are stored in a list per floor id, as a route may enter a floor more than once, so
    // visibility can be switched per floor and width and colour can be updated later.
    private void addPathPolyline(String currentFloorID, ArrayList<LatLng> points) {
        // Not clickable, so taps pass through to onMapClick, where a second tap clears the route.
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(points)
                .zIndex(3)
                .clickable(false)
                .color(pathColor)
                .width(pathWidth);

        ArrayList<Polyline> polylines = pathPolylines.get(currentFloorID);

        if(polylines == null) {
            polylines = new ArrayList<>();

            pathPolylines.put(currentFloorID, polylines);
        }

        polylines.add(map.addPolyline(polylineOptions));
    }

    // Places a 1 m arrow at a floor change. It shows whether the route goes up or down from this
    // floor.
    private void addPathImage(String currentFloorID, double lat, double lon, String targetFloorID) {
        int resource;
        ArrayList<GroundOverlay> arrows = pathImages.get(currentFloorID);

        if(arrows == null) {
            arrows = new ArrayList<>();

            pathImages.put(currentFloorID, arrows);
        }

        ProximiioFloor current = null;
        ProximiioFloor target = null;
        ProximiioFloor.Comparator comparator = new ProximiioFloor.Comparator();

        // Floors are looked up in the sibling list only. An id not found there leaves that side
        // null when it reaches the comparator.
        for(ProximiioFloor f : currentFloors) {
            if(f.getID().equals(currentFloorID)) {
                current = f;
            } else if(f.getID().equals(targetFloorID)) {
                target = f;
            }
        }

        int comparison = comparator.compare(current, target);

        // Negative gives the up arrow and positive the down arrow. Equal, for example when both
        // lookups fail, gives the two-way arrow.
        if(comparison < 0) {
            resource = R.drawable.arrow_up_black;
        } else if(comparison > 0) {
            resource = R.drawable.arrow_down_black;
        } else {
            resource = R.drawable.arrow_up_down;
        }

        // position(LatLng, width) sets the width in metres and keeps the image's aspect ratio for
        // the height.
        arrows.add(map.addGroundOverlay(new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(resource))
                .zIndex(4)
                .position(new LatLng(lat, lon), 1.0f)));
    }
    
    // Acts only while a route exists. It removes every segment and arrow and empties both maps so
    // the next route starts clean.
    private void deletePathfinding() {
        if(pathInfo != null) {
            pathInfo = null;

            for(ArrayList<Polyline> polylines : pathPolylines.values()) {
                for(Polyline polyline : polylines) {
                    polyline.remove();
                }
            }

            pathPolylines.clear();

            for(ArrayList<GroundOverlay> values : pathImages.values()) {
                for(GroundOverlay groundOverlay : values) {
                    groundOverlay.remove();
                }
            }

            pathImages.clear();
        }
    }

    // setMyLocationEnabled throws SecurityException without location permission. The failure is
    // swallowed and locationEnabled stays false, so setPosition tries again on each fix.
    private void tryEnableLocation() {
        if(positioning && !locationEnabled) {
            try {
                map.setMyLocationEnabled(true);

                if (autoRotateAndFollow) {
                    // The heading sensor starts here only when auto-rotation is already on.
                    sensorManager.registerListener(this, sensor,
                            HEADING_UPDATE_RATE);
                }

                locationEnabled = true;
            } catch (SecurityException ignore) { }
        }
    }

    // The flag is cleared even if the call threw, so a later enable is not blocked.
    private void tryDisableLocation() {
        if(locationEnabled) {
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException ignore) { }

            locationEnabled = false;
        }
    }

    private void setPosition(double lat, double lon, double accuracy) {
        if(positioning) {
            if (!locationEnabled) {
                // Retried on each fix, so granting permission later takes effect without other
                // calls.
                tryEnableLocation();
            }

            Location location = new Location("Proximiio");
            location.setLatitude(lat);
            location.setLongitude(lon);

            // An infinite or negative reading reuses the last valid one. Example: 3.0 is stored,
            // then −1 arrives and 3.0 is used. NaN is neither infinite nor negative, so it passes
            // this test and is stored.
            if(Double.isInfinite(accuracy) || accuracy < 0) {
                accuracy = previousAccuracy;
            } else {
                previousAccuracy = (float) accuracy;
            }

            location.setAccuracy((float) accuracy);

            // Declination for the fix at sea level and the current time. getBearing uses it to
            // turn the magnetic azimuth into a true bearing.
            GeomagneticField geomagneticField = new GeomagneticField((float) lat, (float) lon, 0f,
                    System.currentTimeMillis());

            declination = geomagneticField.getDeclination();

            if(autoRotateAndFollow) {
                location.setBearing(getBearing());
            }

            lastLocation = location;
            LatLng latLng = new LatLng(lat, lon);

            // The first fix jumps without animation to the set zoom. Later fixes either rotate and
            // follow, or pan while following is wanted and not cancelled by a gesture.
            if(!zoomed) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, initialPositioningZoom));

                zoomed = true;
            } else {
                if(autoRotateAndFollow) {
                    // Auto-rotation always follows. Resetting lastUpdate makes onSensorChanged
                    // wait at least 5 s before its own camera move, so the two updates don't
                    // compete.
                    followingPositioning = true;
                    lastUpdate = System.nanoTime();

                    updateCameraBearing();
                } else if(followPositioning && followingPositioning) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }

            // A circle is added at the previous fix only when the position has changed. Its radius
            // is the accuracy just stored for this fix, with a 1.5 m minimum.
            if(showHeatMap && heatMapPosition != null && (heatMapPosition.latitude != lat
                    || heatMapPosition.longitude != lon)) {
                String floor = realFloor != null ? realFloor.getID() : null;
                Circle circle = map.addCircle(new CircleOptions()
                        .center(heatMapPosition)
                        .fillColor(heatMapColor)
                        .strokeColor(Color.TRANSPARENT)
                        .strokeWidth(0)
                        .radius(Math.max(previousAccuracy, 1.5f))
                        .zIndex(2)
                        .visible(testHeatMapEntry(floor)));

                // The circle is tagged with the real floor, so changing the displayed floor can
                // hide circles from other floors.
                heatMapEntries.put(circle, floor);

                // With the default of 25, adding the 26th circle removes the first one inserted,
                // the oldest.
                if(heatMapEntries.size() > maxHeatMapEntries) {
                    Circle heatMapEntry = heatMapEntries.keySet().iterator().next();
                    heatMapEntries.remove(heatMapEntry);

                    heatMapEntry.remove();
                }
            }

            // Updated even with the heat map off, so turning it on starts from the current fix.
            heatMapPosition = latLng;

            if(locationListener != null && locationEnabled) {
                // Passes the fix to the map's own location dot through the LocationSource.
                locationListener.onLocationChanged(lastLocation);
            }

            if(pathInfo != null) {
                String realFloorID = realFloor != null ? realFloor.getID() : null;

                // Clears the route once the user is within pathEndDistance of its end.
                if (pathInfo.isFinished(lat, lon, pathEndDistance, realFloorID)) {
                    deletePathfinding();
                }
            }

            if(floorIndicator != null) {
                floorIndicator.setPosition(latLng);
            } else {
                // An arrow is due but was not created earlier, for example because no fix existed
                // yet, so it is made now.
                if(floorIndicatorStatus != 0) {
                    createFloorIndicator();
                }
            }
        }
    }

    private void setFloor(@Nullable ProximiioFloor floor, boolean updateList) {
        // Set first: marker filtering, heat visibility, the arrow and the floor plan all read
        // currentFloor.
        currentFloor = floor;

        // Queued objects were tested against the old floor. createAllMarkers queues them again if
        // needed.
        markerQueue.clear();

        deleteAllMarkers();
        createAllMarkers();
        updateHeatMapFloor();
        updateFloorIndicator();
        deleteFloorPlan();
        createFloorPlan();

        if(floor != null) {
            // A floor outside the sibling list starts a new list from its parent's children,
            // sorted, and forces an index update. With a null parent, the old list stays.
            if(!currentFloors.contains(floor)) {
                if (floor.getParent() != null) {
                    currentFloors.clear();

                    for (ProximiioNetworkObject object : floor.getParent().getChildren()) {
                        currentFloors.add((ProximiioFloor) object);
                    }

                    Collections.sort(currentFloors, new ProximiioFloor.Comparator());

                    updateList = true;
                }
            }

            // setFloorFromIndex passes false because it has already chosen the index.
            if(updateList && currentFloors.contains(floor)) {
                currentFloorIndex = currentFloors.indexOf(floor);
            }

            updatePathfindingFloor(floor);
        } else {
            // No floor means no siblings, so floorUp and floorDown do nothing until a floor is
            // set.
            currentFloors.clear();
        }

        if(listener != null) {
            listener.changedFloor(floor);
        }
    }

    // Re-sorts after sibling changes and finds the shown floor again. indexOf gives −1 if it has
    // left the list.
    private void updateFloors() {
        Collections.sort(currentFloors, new ProximiioFloor.Comparator());

        if(currentFloor != null) {
            currentFloorIndex = currentFloors.indexOf(currentFloor);

            if(realFloor != null) {
                // The arrow is refreshed because the real floor's order relative to the shown
                // floor may have changed.
                updateFloorIndicator();
            }
        }
    }

    private void updatePathfindingFloor(ProximiioFloor floor) {
        for(Map.Entry<String, ArrayList<Polyline>> entry : pathPolylines.entrySet()) {
            for(Polyline polyline : entry.getValue()) {
                // The route floor id is compared with the shown floor, so only that floor's parts
                // show. floor is dereferenced only when routes exist.
                polyline.setVisible(entry.getKey().equals(floor.getID()));
            }
        }

        for(Map.Entry<String, ArrayList<GroundOverlay>> entry : pathImages.entrySet()) {
            for(GroundOverlay groundOverlay : entry.getValue()) {
                groundOverlay.setVisible(entry.getKey().equals(floor.getID()));
            }
        }
    }

    private void updateHeatMapFloor() {
        for(Map.Entry<Circle, String> entry : heatMapEntries.entrySet()) {
            entry.getKey().setVisible(testHeatMapEntry(entry.getValue()));
        }
    }

    // A circle shows when no floor is displayed or its recorded id matches. Example: a circle
    // recorded with a null floor is hidden whenever any floor is displayed.
    private boolean testHeatMapEntry(String floor) {
        return !(currentFloor != null && !currentFloor.getID().equals(floor));
    }

    private void updateFloorIndicator() {
        // Runs only when the real floor is a sibling of the shown floor. Otherwise the current
        // arrow and status are left as they are.
        if(realFloor != null && currentFloor != null && currentFloors.contains(realFloor)) {
            int status = new ProximiioFloor.Comparator().compare(realFloor, currentFloor);
            int previousStatus = this.floorIndicatorStatus;

            // Stored before createFloorIndicator, which reads it to choose the icon and anchor.
            this.floorIndicatorStatus = status;

            if (status < 0) {
                // The marker is rebuilt only when the sign changes, so repeated calls on the same
                // floors do not remove and re-add it.
                if (previousStatus >= 0) {
                    deleteFloorIndicator();
                    createFloorIndicator();
                }
            } else if (status > 0) {
                if (previousStatus <= 0) {
                    deleteFloorIndicator();
                    createFloorIndicator();
                }
            } else {
                // Same floor, so no arrow.
                deleteFloorIndicator();
            }
        }
    }

    private void setFloorFromIndex() {
        if(currentFloor != null && currentFloor.getParent() != null) {
            // Out-of-range index values are pulled back with no floor change. Example: three
            // siblings, index 2, floorUp makes 3, which is clamped to 2 and leaves the view as it
            // is.
            if(currentFloorIndex < 0) {
                currentFloorIndex = 0;
            } else if(currentFloorIndex > currentFloors.size() - 1) {
                currentFloorIndex = currentFloors.size() - 1;
            } else {
                // updateList is false because the index already points at this floor.
                setFloor(currentFloors.get(currentFloorIndex), false);
            }
        }
    }

    private void createFloorIndicator() {
        // Needs a fix to anchor on. With the setting off, status changes still happen, but no
        // marker appears.
        if(positioning && lastLocation != null && showFloorIndicator) {
            // A positive status (real floor sorts after the shown one) gives an up arrow anchored
            // at its bottom edge, so it sits above the user's point. Otherwise a down arrow hangs
            // below it.
            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(floorIndicatorStatus > 0
                            ? R.drawable.arrow_up_black : R.drawable.arrow_down_black))
                    .anchor(0.5f, floorIndicatorStatus > 0 ? 1.0f : 0.0f)
                    .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .zIndex(5);

            floorIndicator = map.addMarker(markerOptions);
        }
    }

    private void deleteFloorIndicator() {
        if(floorIndicator != null) {
            floorIndicator.remove();
            floorIndicator = null;
        }
    }

    // The queue is cleared, then inputs and geofences are retested against the current floor and
    // filters, followed by one cluster pass.
    private void createAllMarkers() {
        markerQueue.clear();

        createTypeMarkers(showInputMarkers, inputs);
        createTypeMarkers(showGeofenceMarkers, geofences);

        if(clusterManager != null) {
            clusterManager.cluster();
        }
    }

    // Without a cluster manager nothing is drawn, so clearing the queue is all the cleanup needed.
    private void deleteAllMarkers() {
        if(clusterManager != null) {
            deleteTypeMarkers(ProximiioNetworkObject.ObjectType.INPUTS, currentInputs);
            deleteTypeMarkers(ProximiioNetworkObject.ObjectType.GEOFENCES, currentGeofences);

            clusterManager.cluster();
        } else {
            markerQueue.clear();
        }
    }

    private void createTypeMarkers(boolean show, ArrayList<? extends ProximiioNetworkObject> typeDataSet) {
        if(show) {
            // Items are batched so each add does not recluster, and the caller clusters once.
            // clusterInit is left false afterwards in every case.
            clusterInit = true;

            for(ProximiioNetworkObject object : typeDataSet) {
                possibleEntry(object);
            }

            clusterInit = false;
        }
    }

    private void createInputMarkers() {
        // Queued inputs are dropped first, so only objects that pass the current tests are queued
        // again.
        removeFromQueue(ProximiioNetworkObject.ObjectType.INPUTS);
        createTypeMarkers(showInputMarkers, inputs);

        if(clusterManager != null) {
            clusterManager.cluster();
        }
    }

    private void createGeofenceMarkers() {
        removeFromQueue(ProximiioNetworkObject.ObjectType.GEOFENCES);
        createTypeMarkers(showGeofenceMarkers, geofences);

        if(clusterManager != null) {
            clusterManager.cluster();
        }
    }

    private void deleteTypeMarkers(ProximiioNetworkObject.ObjectType type, HashMap<String, ProximiioMapItem> typeSet) {
        if(clusterManager != null) {
            for(Map.Entry<String, ProximiioMapItem> entry : typeSet.entrySet()) {
                // Items leave the cluster manager here. The caller runs cluster() so the markers
                // disappear.
                clusterManager.removeItem(entry.getValue());
            }

            typeSet.clear();

            if(type == ProximiioNetworkObject.ObjectType.GEOFENCES) {
                // Radius circles belong to geofence markers, so they go with them.
                deleteGeofencesShown();
            }
        } else {
            // Without a cluster manager, the queue holds this type's only pending state.
            removeFromQueue(type);
        }
    }

    private void deleteGeofencesShown() {
        for(Circle circle : geofencesShown.values()) {
            circle.remove();
        }

        geofencesShown.clear();
    }

    private void deleteInputMarkers() {
        deleteTypeMarkers(ProximiioNetworkObject.ObjectType.INPUTS, currentInputs);

        if(clusterManager != null) {
            clusterManager.cluster();
        }
    }

    private void deleteGeofenceMarkers() {
        deleteTypeMarkers(ProximiioNetworkObject.ObjectType.GEOFENCES, currentGeofences);

        if(clusterManager != null) {
            clusterManager.cluster();
        }
    }

    private void removeFromQueue(ProximiioNetworkObject.ObjectType type) {
        Iterator<ProximiioNetworkObject> it = markerQueue.iterator();

        // Removal goes through the iterator, so the set is not changed under the loop.
        while(it.hasNext()) {
            if(it.next().getType() == type) {
                it.remove();
            }
        }
    }

    private void possibleEntry(ProximiioNetworkObject object) {
        if(testEntry(object)) {
            addEntry(object);
        }
    }

    private boolean testEntry(ProximiioNetworkObject object) {
        // With a floor shown, the object's grandparent must be that exact floor object, compared
        // by reference. With no floor, every object that passes the id filters is drawn.
        if(passInclude(object.getID()) && passExclude(object.getID())) {
            if(currentFloor == null) {
                return true;
            } else {
                ProximiioNetworkObject[] parents = object.getParents(2);

                return parents[1] == currentFloor;
            }
        }

        return false;
    }

    private boolean passInclude(String id) {
        return passCheck(id, includeMarkers, true);
    }

    private boolean passExclude(String id) {
        return passCheck(id, excludeMarkers, false);
    }

    // A match returns pass, and no match returns its opposite. Example: include ["a"] and id "b"
    // give false. Exclude ["a"] and id "a" give false. A null list always gives true.
    private boolean passCheck(String id, String[] list, boolean pass) {
        if(list != null) {
            for(String entry : list) {
                if(id.equals(entry)) {
                    return pass;
                }
            }

            return !pass;
        }

        return true;
    }

    private void addEntry(ProximiioNetworkObject object) {
        if(object.getType() == ProximiioNetworkObject.ObjectType.INPUTS) {
            // The show flags are checked again because queued or updated objects reach this point
            // by other paths.
            if(showInputMarkers) {
                inputToMap((ProximiioInput) object);
            }
        } else if(object.getType() == ProximiioNetworkObject.ObjectType.GEOFENCES) {
            if(showGeofenceMarkers) {
                geofenceToMap((ProximiioGeofence) object);
            }
        }
    }

    private void inputToMap(ProximiioInput input) {
        // With a cluster manager, the item is drawn and kept by id. Otherwise the raw input waits
        // in the queue.
        if(clusterManager != null) {
            ProximiioMapItem item = new ProximiioMapItem(input.getLat(), input.getLon(), input.getName());

            currentInputs.put(input.getID(), item);

            itemToMap(item);
        } else {
            markerQueue.add(input);
        }
    }

    private void geofenceToMap(ProximiioGeofence geofence) {
        if(clusterManager != null) {
            ProximiioMapItem item = new ProximiioMapItem(geofence.getLat(), geofence.getLon(),
                    geofence.getRadius(), geofence.getName());

            currentGeofences.put(geofence.getID(), item);

            itemToMap(item);
        } else {
            markerQueue.add(geofence);
        }
    }

    // Clusters at once for single additions. During batches, the caller clusters.
    private void itemToMap(ProximiioMapItem item) {
        if(clusterManager != null) {
            clusterManager.addItem(item);

            if(!clusterInit) {
                clusterManager.cluster();
            }
        }
    }

    private void setClusterManager(@NonNull ProximiioApplication application) {
        // Runs only once, because both fields stay set after the first call.
        if(clusterManager == null && clusterRenderer == null) {
            clusterManager = new ClusterManager<>(context, map);
            clusterRenderer = new ProximiioMapRenderer(context, map, clusterManager, application,
                    inputMarkerColor, geofenceMarkerColor, clusterMarkers);

            clusterManager.setRenderer(clusterRenderer);
            clusterRenderer.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ProximiioMapItem>() {
                @Override
                public boolean onClusterItemClick(ProximiioMapItem proximiioMapItem) {
                    // Tapping a geofence marker opens or closes its radius circle. Other types do
                    // nothing here.
                    switch (proximiioMapItem.getType()) {
                        case GEOFENCES:
                            // remove() both tests for an open circle and forgets it. An open one
                            // is then removed from the map, and a closed one is created and
                            // stored.
                            Circle circle = geofencesShown.remove(proximiioMapItem);

                            if(circle == null) {
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(proximiioMapItem.getPosition())
                                        .radius(proximiioMapItem.getRadius())
                                        .fillColor(geofenceMarkerRadiusColor)
                                        .strokeColor(Color.TRANSPARENT)
                                        .strokeWidth(0)
                                        .zIndex(1);

                                circle = map.addCircle(circleOptions);

                                geofencesShown.put(proximiioMapItem, circle);
                            } else {
                                circle.remove();
                            }

                            break;
                    }

                    // Returning false leaves the event unconsumed, so the default marker behaviour
                    // still runs.
                    return false;
                }
            });

            // Objects queued before this point are now drawn in one batch with a single cluster
            // pass.
            if(!markerQueue.isEmpty()) {
                clusterInit = true;

                for (ProximiioNetworkObject networkObject : markerQueue) {
                    addEntry(networkObject);
                }

                clusterManager.cluster();

                markerQueue.clear();

                clusterInit = false;
            }
        }
    }

    @Override
    public void onCameraIdle() {
        if(clusterManager != null) {
            // Forwarded so clusters regroup after zoom or pan.
            clusterManager.onCameraIdle();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // True only when the cluster manager consumed the tap.
        if(clusterManager != null && clusterManager.onMarkerClick(marker)) {
            return true;
        }

        return false;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures stop following. Camera moves started by this class keep it on.
        if(reason ==	GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            followingPositioning = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector becomes a rotation matrix, and getOrientation puts the azimuth in
        // radians in orientation[0].
        float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);

        angles[angleIndex] = orientation[0];

        // Wraps the ring buffer. After the first wrap, all SAMPLES slots are averaged.
        if(angleIndex == angles.length - 1) {
            angleIndex = 0;
            anglesFull = true;
        } else {
            angleIndex++;
        }

        int length = anglesFull ? angles.length : angleIndex;
        double mean;

        // Right after the first sample, angleIndex is 1, so only angles[0] is valid.
        if(length == 1) {
            mean = angles[0];
        } else {
            // A circular mean: the sin and cos of each angle are summed and atan2 is applied, so
            // samples near 350° and 10° average to about 0°, not 180°.
            double rx = 0.0;
            double ry = 0.0;

            for (int i = 0; i < length; i++) {
                double angle = angles[i];

                rx += Math.sin(angle);
                ry += Math.cos(angle);
            }

            mean = Math.atan2(rx, ry);
        }

        long now = System.nanoTime();

        // Stored on every event, even throttled ones, so setPosition uses the newest heading.
        lastMean = Math.toDegrees(mean);

        if(map != null && lastLocation != null) {
            // Whole seconds since the last update must exceed MIN_MAP_UPDATE_RATE, so 5 s or more.
            if(((now - lastUpdate)/ 1000000000)  > MIN_MAP_UPDATE_RATE) {
                lastUpdate = now;

                updateCameraBearing();

                // The location dot is rotated to match the camera.
                lastLocation.setBearing(getBearing());

                if(locationListener != null) {
                    locationListener.onLocationChanged(lastLocation);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private float getBearing() {
        // The magnetic azimuth in degrees plus the declination gives the bearing sent to the
        // camera and the location dot.
        return (float) (lastMean + declination);
    }

    private void updateCameraBearing() {
        if(lastLocation != null) {
            // Starts from the current camera so zoom and tilt stay, and changes only the target
            // and bearing.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder(map.getCameraPosition())
                            .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                            .bearing(getBearing()).build()));
        }
    }

    private void deleteHeatMap() {
        for(Circle circle : heatMapEntries.keySet()) {
            circle.remove();
        }

        // Cleared with the circles so eviction and re-showing skip removed entries.
        heatMapEntries.clear();
    }

    private void deleteFloorPlan() {
        if(floorPlan != null) {
            // Removes the overlay from the map. The field itself is not reset here.
            floorPlan.remove();
        }
    }

    private void disablePositioning() {
        // Reset so the next enable zooms to the first fix again.
        zoomed = false;

        if(autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }

        // The location layer, heat circles, arrow and route all need positioning, so all are
        // removed.
        tryDisableLocation();
        deleteHeatMap();
        deleteFloorIndicator();
        deletePathfinding();
    }

    private void createFloorPlan() {
        if(currentFloor != null && showFloorPlan && currentFloor.hasFloorPlan()) {
            // The image loads asynchronously, and imageCallback adds it or requests it again on
            // failure.
            currentFloor.requestFloorPlanImage(context, imageCallback);
        }
    }

    /**
     * Go one floor up based on the current list of floors that the current floor is in
     */
    public void floorUp() {
        // A single floor has nowhere to go. setFloorFromIndex either applies the new index or
        // clamps it back at the top.
        if(currentFloors.size() > 1) {
            currentFloorIndex++;

            setFloorFromIndex();
        }
    }

    /**
     * Go one floor down based on the current list of floors that the current floor is in
     */
    public void floorDown() {
        // Same as floorUp, with the index clamped back at 0.
        if(currentFloors.size() > 1) {
            currentFloorIndex--;

            setFloorFromIndex();
        }
    }

    /**
     * Check auto rotate status
     * @return Is enabled
     */
    public boolean isAutoRotateAndFollow() {
        return autoRotateAndFollow;
    }

    /**
     * Check positioning status
     * @return Is enabled
     */
    public boolean isPositioning() {
        return positioning;
    }

    /**
     * Check floor map visibility status
     * @return Is enabled
     */
    public boolean isShowFloorPlan() {
        return showFloorPlan;
    }

    /**
     * Check input map marker visibility status
     * @return Is enabled
     */
    public boolean isShowInputMarkers() {
        return showInputMarkers;
    }

    /**
     * Check geofence map marker visibility status
     * @return Is enabled
     */
    public boolean isShowGeofenceMarkers() {
        return showGeofenceMarkers;
    }

    /**
     * Check position accuracy heat map visibility status
     * @return Is enabled
     */
    public boolean isShowHeatMap() {
        return showHeatMap;
    }

    /**
     * Check position floor visibility status
     * @return Is enabled
     */
    public boolean isShowFloorIndicator() {
        return showFloorIndicator;
    }

    /**
     * Check pathfinding status
     * @return Is enabled
     */
    public boolean isPathfinding() {
        return pathfinding;
    }

    /**
     * Check following position status
     * @return Is following position
     */
    public boolean isFollowPositioning() {
        // Returns the configured setting, not whether a gesture has paused following.
        return followPositioning;
    }

    /**
     * Get ID of used floor
     * @return Floor ID
     */
    public @Nullable String getFloorID() {
        // Null means the view follows the user's floor.
        return floorID;
    }

    /**
     * Get total amount of heat map entries
     * @return Amount
     */
    public int getMaxHeatMapEntries() {
        return maxHeatMapEntries;
    }

    /**
     * Get width of pathfinding polylines [px]
     * @return Width [px]
     */
    public int getPathWidth() {
        return pathWidth;
    }

    /**
     * Get distance from the end of path to consider it as arrived [m]
     * @return Distance
     */
    public double getPathEndDistance() {
        return pathEndDistance;
    }

    /**
     * Get state of marker clustering
     * @return Marker clustering state
     */
    public ClusterState getClusterMarkers() {
        return clusterMarkers;
    }

    /**
     * Get pathfinding polyline color
     * @return Color
     */
    public int getPathColor() {
        return pathColor;
    }

    /**
     * Get heat map circle color
     * @return Color
     */
    public int getHeatMapColor() {
        return heatMapColor;
    }

    /**
     * Get input marker icon color
     * @return Color
     */
    public float getInputMarkerColor() {
        return inputMarkerColor;
    }

    /**
     * Get geofence marker icon color
     * @return Color
     */
    public float getGeofenceMarkerColor() {
        return geofenceMarkerColor;
    }

    /**
     * Get geofence marker radius color
     * @return Color
     */
    public int getGeofenceMarkerRadiusColor() {
        return geofenceMarkerRadiusColor;
    }

    /**
     * Get zoom level on positioning
     * @return Zoom level
     */
    public float getInitialPositioningZoom() {
        return initialPositioningZoom;
    }

    /**
     * Get listener
     * @return Listener
     */
    public @Nullable Listener getListener() {
        return listener;
    }

    /**
     * Get included marker ids
     * @return Marker ids
     */
    public @Nullable String[] getIncludeMarkers() {
        return includeMarkers;
    }

    /**
     * Get excluded marker ids
     * @return Marker ids
     */
    public @Nullable String[] getExcludeMarkers() {
        return excludeMarkers;
    }

    /**
     * Enable/disable auto rotate and follow
     * @param autoRotateAndFollow Enable/disable
     */
    public void setAutoRotateAndFollow(boolean autoRotateAndFollow) {
        // Only the transitions change sensor registration, so repeated calls with the same value
        // do nothing. It is forced false without a sensor.
        boolean old = this.autoRotateAndFollow;

        //noinspection ConstantConditions
        this.autoRotateAndFollow = autoRotateAndFollow && sensor != null;

        if(!old && this.autoRotateAndFollow) {
            sensorManager.registerListener(this, sensor, HEADING_UPDATE_RATE);
        } else if(old && !this.autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Enable/disable positioning
     * @param positioning Enable/disable
     */
    public void setPositioning(boolean positioning) {
        // Enabling installs a LocationSource whose activate hands this class the map's listener,
        // and fixes then feed the map's location dot. Disabling removes the related overlays but
        // leaves the source in place.
        boolean oldPositioning = this.positioning;

        this.positioning = positioning;

        if(this.positioning && !oldPositioning) {
            tryEnableLocation();

            map.setLocationSource(new LocationSource() {
                @Override
                public void activate(OnLocationChangedListener onLocationChangedListener) {
                    locationListener = onLocationChangedListener;
                }

                @Override
                public void deactivate() {
                    locationListener = null;
                }
            });
        } else if(!this.positioning && oldPositioning) {
            disablePositioning();
        }
    }

    /**
     * Enable/disable floor map visibility
     * @param showFloorPlan Enable/disable
     */
    public void setShowFloorPlan(boolean showFloorPlan) {
        boolean oldShow = this.showFloorPlan;

        this.showFloorPlan = showFloorPlan;

        // Showing requests the current floor's image again. Hiding removes the overlay.
        if(this.showFloorPlan && !oldShow) {
            createFloorPlan();
        } else if(!this.showFloorPlan && oldShow) {
            deleteFloorPlan();
        }
    }

    /**
     * Change floor using floor ID or enable/disable automatic floor update
     * @param floorID ID of floor to display or null for the automatic floor
     */
    public void setFloorID(@Nullable String floorID) {
        String oldFloorID = this.floorID;

        this.floorID = floorID;

        // Clearing a pinned id goes back to the user's real floor, which may be null.
        if(floorID == null && oldFloorID != null) {
            setFloor(realFloor, true);
        } else if(floorID != null && (oldFloorID == null || !floorID.equals(oldFloorID))){
            for(ProximiioFloor floor : floors) {
                if(floor.getID().equals(floorID)) {
                    setFloor(floor, true);

                    return;
                }
            }

            setFloor(null, true);
        }

    }

    /**
     * Enable/disable input marker visibility
     * @param showInputMarkers Enable/disable
     */
    public void setShowInputMarkers(boolean showInputMarkers) {
        boolean oldShow = this.showInputMarkers;

        this.showInputMarkers = showInputMarkers;

        // Only real changes rebuild or remove input markers.
        if(this.showInputMarkers && !oldShow) {
            createInputMarkers();
        } else if(!this.showInputMarkers && oldShow) {
            deleteInputMarkers();
        }
    }

    /**
     * Enable/disable geofence marker visibility
     * @param showGeofenceMarkers Enable/disable
     */
    public void setShowGeofenceMarkers(boolean showGeofenceMarkers) {
        boolean oldShow = this.showGeofenceMarkers;

        this.showGeofenceMarkers = showGeofenceMarkers;

        if(this.showGeofenceMarkers && !oldShow) {
            createGeofenceMarkers();
        } else if(!this.showGeofenceMarkers && oldShow) {
            deleteGeofenceMarkers();
        }
    }

    /**
     * Enable/disable position heat map visibility
     * @param showHeatMap Enable/disable
     */
    public void setShowPositionHeatMap(boolean showHeatMap) {
        boolean oldShow = this.showHeatMap;

        this.showHeatMap = showHeatMap;

        // Hiding deletes the circles. Showing again restores none of them, and new ones appear as
        // the position moves.
        if(!this.showHeatMap && oldShow) {
            deleteHeatMap();
        }
    }

    /**
     * Enable/disable position floor visibility
     * @param showFloorIndicator Enable/disable
     */
    public void setShowFloorIndicator(boolean showFloorIndicator) {
        boolean oldShow = this.showFloorIndicator;

        this.showFloorIndicator = showFloorIndicator;

        // Showing again adds no marker at once. The next fix creates it if the floors differ.
        if(!this.showFloorIndicator && oldShow) {
            deleteFloorIndicator();
        }
    }

    /**
     * Enable/disable pathfinding
     * @param pathfinding Enable/disable
     */
    public void setPathfinding(boolean pathfinding) {
        boolean oldPathfinding = this.pathfinding;

        this.pathfinding = pathfinding;

        // Turning it off clears any route on the map.
        if(!this.pathfinding && oldPathfinding) {
            deletePathfinding();
        }
    }

    /**
     * Enable/disable positioning following
     * @param followPositioning Enable/disable
     */
    public void setFollowPositioning(boolean followPositioning) {
        this.followPositioning = followPositioning;

        // Both flags are set, so turning following on takes effect even after a gesture paused it.
        this.followingPositioning = followPositioning;
    }

    /**
     * Set the maximum amount of heat map entries
     * @param maxHeatMapEntries Amount
     */
    public void setMaxHeatMapEntries(int maxHeatMapEntries) {
        this.maxHeatMapEntries = maxHeatMapEntries;

        // Trims oldest circles first. Example: 30 circles and a new maximum of 25 remove the five
        // oldest. The iterator entry goes before the map object.
        if(heatMapEntries.size() > maxHeatMapEntries) {
            Iterator<Circle> entries = heatMapEntries.keySet().iterator();

            while(heatMapEntries.size() > maxHeatMapEntries && entries.hasNext()) {
                Circle circle = entries.next();

                entries.remove();

                circle.remove();
            }
        }
    }

    /**
     * Set width of pathfinding polylines
     * @param pathWidth Width
     */
    public void setPathWidth(int pathWidth) {
        int oldPathWidth = this.pathWidth;

        this.pathWidth = pathWidth;

        // Existing route segments are resized. Arrows keep their size.
        if(oldPathWidth != this.pathWidth) {
            for(ArrayList<Polyline> polylines : pathPolylines.values()) {
                for(Polyline overlay : polylines) {
                    overlay.setWidth(pathWidth);
                }
            }
        }
    }

    /**
     * Set distance from the end of path to consider it as arrived [m]
     * @param pathEndDistance Distance
     */
    public void setPathEndDistance(double pathEndDistance) {
        this.pathEndDistance = pathEndDistance;
    }

    /**
     * Set clustering state for markers
     * @param clusterMarkers Clustering state
     */
    public void setClusterMarkers(ClusterState clusterMarkers) {
        ClusterState oldClusterState = this.clusterMarkers;

        this.clusterMarkers = clusterMarkers;

        // The renderer gets the new state, and markers are rebuilt only when a renderer exists and
        // the value changed.
        if(clusterRenderer != null && this.clusterMarkers != oldClusterState) {
            clusterRenderer.setClusterState(this.clusterMarkers);

            // The renderer skips clusters equal to the last ones it drew; rebuilt markers make new ones.
            deleteAllMarkers();
            createAllMarkers();
        }
    }

    /**
     * Change pathfinding polyline color
     * @param pathColor Color
     */
    public void setPathColor(int pathColor) {
        int oldPathColor = this.pathColor;

        this.pathColor = pathColor;

        // Existing route segments are recoloured in place.
        if(oldPathColor != this.pathColor) {
            for(ArrayList<Polyline> polylines : pathPolylines.values()) {
                for(Polyline overlay : polylines) {
                    overlay.setColor(pathColor);
                }
            }
        }
    }

    /**
     * Change heat map circle color
     * @param heatMapColor Color
     */
    public void setHeatMapColor(int heatMapColor) {
        int oldHeatMapColor = this.heatMapColor;

        this.heatMapColor = heatMapColor;

        // Existing circles are recoloured in place.
        if(this.heatMapColor != oldHeatMapColor) {
            for(Circle overlay : heatMapEntries.keySet()) {
                overlay.setFillColor(heatMapColor);
            }
        }
    }

    /**
     * Change input marker icon color
     * @param inputMarkerColor Color
     */
    public void setInputMarkerColor(float inputMarkerColor) {
        float oldInputMarkerColor = this.inputMarkerColor;

        this.inputMarkerColor = inputMarkerColor;

        // The renderer gets the colour for future markers, and markers already drawn singly are
        // repainted directly.
        if(clusterRenderer != null && oldInputMarkerColor != this.inputMarkerColor) {
            clusterRenderer.setInputColor(inputMarkerColor);

            for(ProximiioMapItem item : currentInputs.values()) {
                Marker marker = clusterRenderer.getMarker(item);

                // Clustered items have no marker of their own
                if(marker != null) {
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(inputMarkerColor));
                }
            }
        }
    }

    /**
     * Change geofence marker icon color
     * @param geofenceMarkerColor Color
     */
    public void setGeofenceMarkerColor(float geofenceMarkerColor) {
        float oldGeofenceMarkerColor = this.geofenceMarkerColor;

        this.geofenceMarkerColor = geofenceMarkerColor;

        // Same as setInputMarkerColor, for geofence markers.
        if(clusterRenderer != null && oldGeofenceMarkerColor != this.geofenceMarkerColor) {
            clusterRenderer.setGeofenceColor(geofenceMarkerColor);

            for(ProximiioMapItem item : currentGeofences.values()) {
                Marker marker = clusterRenderer.getMarker(item);

                if(marker != null) {
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(geofenceMarkerColor));
                }
            }
        }
    }

    /**
     * Change geofence marker radius color
     * @param geofenceMarkerRadiusColor Color
     */
    public void setGeofenceMarkerRadiusColor(int geofenceMarkerRadiusColor) {
        int oldGeofenceMarkerRadiusColor = this.geofenceMarkerRadiusColor;

        this.geofenceMarkerRadiusColor = geofenceMarkerRadiusColor;

        // Only open radius circles exist to recolour. New ones read the field when created.
        if(oldGeofenceMarkerRadiusColor != this.geofenceMarkerRadiusColor) {
            for(Circle circle : geofencesShown.values()) {
                circle.setFillColor(geofenceMarkerRadiusColor);
            }
        }
    }

    /**
     * Change zoom level on first positioning event
     * @param initialPositioningZoom Zoom level
     */
    public void setInitialPositioningZoom(float initialPositioningZoom) {
        // Takes effect only before the next first fix, while zoomed is false.
        this.initialPositioningZoom = initialPositioningZoom;
    }

    /**
     * Set the listener
     * @param listener Listener
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;

        // The new listener is told the current floor at once, so it starts in step.
        if(this.listener != null) {
            this.listener.changedFloor(currentFloor);
        }
    }

    /**
     * Set included marker ids
     * @param includeMarkers Marker ids
     */
    public void setIncludeMarkers(@Nullable String[] includeMarkers) {
        // Filters are applied by rebuilding every marker against the new include list.
        this.includeMarkers = includeMarkers;

        deleteAllMarkers();
        createAllMarkers();
    }

    /**
     * Set excluded marker ids
     * @param excludeMarkers Marker ids
     */
    public void setExcludeMarkers(@Nullable String[] excludeMarkers) {
        // Same as setIncludeMarkers, for the exclude list.
        this.excludeMarkers = excludeMarkers;

        deleteAllMarkers();
        createAllMarkers();
    }

    /**
     * Remove all markers and ground overlays and detach listeners from sensors and Proximiio
     */
    public void destroy() {
        // The Proximiio listener goes first, so no callback redraws anything during teardown.
        proximiio.removeListener(proximiioListener);

        deleteAllMarkers();
        deleteFloorPlan();
        disablePositioning();
    }

    /**
     * Call this method on Android onResume to enable auto rotation and following
     */
    public void onResume() {
        // Registers the sensor whenever auto-rotation is on, even if positioning is off.
        if(autoRotateAndFollow) {
            sensorManager.registerListener(this, sensor,
                    HEADING_UPDATE_RATE);
        }
    }

    /**
     * Call this method on Android OnPause to disable auto rotation and following
     */
    public void onPause() {
        // Stops heading updates while the host is paused. They start again only through onResume.
        if(autoRotateAndFollow) {
            sensorManager.unregisterListener(this);
        }
    }
}
