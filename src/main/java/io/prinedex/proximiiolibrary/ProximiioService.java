/*
 * Runs as a bound Android service that signs a user in, keeps a linked tree of places, floors,
 * departments, inputs and geofences, and fuses native, beacon, IndoorAtlas and custom fixes into
 * one position. Clients send request codes through the Messenger from onBind. MessageHandler turns
 * each code into calls on the network, permission or storage helpers. Replies go out through
 * sendMessage, which queues them in messageList while no client is bound. Network and database
 * callbacks call the protected methods, which add or link objects and move initStatus forward.
 * Position fixes are held back until initStatus reaches DONE, and itemsLoaded replays the last
 * one.
 */
package io.prinedex.proximiiolibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ProximiioService extends Service {

    private ProximiioDatabase proximiioDatabase;
    @Nullable private ProximiioFirebase proximiioFirebase;
    @Nullable private ProximiioLocation proximiioLocation;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioLocationPermissions proximiioLocationPermissions;
    @Nullable private ProximiioBeaconScan proximiioBeaconScan;
    /**
     * Reply target taken from REGISTER_PROXIMIIO. It is null between UNREGISTER_PROXIMIIO and the
     * next registration, and sendMessage queues while it is null. Several failure paths stop the
     * service when it is null.
     */
    private Messenger clientMessenger;
    /**
     * Outgoing messages that found no client or hit a RemoteException. REGISTER_PROXIMIIO sends
     * them again in order.
     */
    private ArrayList<Message> messageList;
    /**
     * Set when LOGIN, AUTH or loginWithExisting starts. Further requests of those kinds are
     * dropped until loginSucceeded, loginFailed or unAuthorized clears it.
     */
    private boolean loggingIn;
    /**
     * True only after loginSucceeded, which is a confirmed network login. Both this and
     * loggedInOffline must be false before a new LOGIN, AUTH or LOGIN_WITH_EXISTING runs.
     */
    private boolean loggedIn;
    /**
     * True while a stored token is being used before the network has confirmed it. A network error
     * keeps it set and schedules a retry. Other failures clear it.
     */
    private boolean loggedInOffline;
    /**
     * Guards REGISTER_ACCOUNT so that only one registration runs at a time. registrationSucceeded
     * or registrationFailed clears it.
     */
    private boolean registering;
    /**
     * The five object lists are placed in networkMap under their types in onCreate. They are
     * changed in place, so the map, these fields and the snapshots sent to clients all refer to
     * the same lists.
     */
    protected ArrayList<ProximiioNetworkObject> places;
    protected ArrayList<ProximiioNetworkObject> floors;
    protected ArrayList<ProximiioNetworkObject> departments;
    protected ArrayList<ProximiioNetworkObject> inputs;
    protected ArrayList<ProximiioNetworkObject> geofences;
    /**
     * Maps each object type to the list that holds it. Add, update and delete look up the list by
     * the object's type.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ArrayList<ProximiioNetworkObject>> networkMap;
    /**
     * Child type to parent type, with PLACES mapped to null as the root. setParent uses it to find
     * where to look for a parent's ID.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> parents;
    /**
     * Parent type to its child types, built in onCreate by inverting parents. addNetworkObject
     * uses it to adopt objects that arrived before their parent.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType[]> children;
    private Context context;
    /**
     * Last position given to positionUpdate. It is stored even before loading finishes, so that
     * itemsLoaded can replay it and ADD_PROXIMITY can seed requests with it.
     */
    private double lastLat;
    private double lastLon;
    private double lastAccuracy;
    /**
     * Nearest beacon chosen by evaluateBeacons. It drives the floor and the trilateration
     * department, and it is reset by clearLastBeacon or by a switch in trilateration mode.
     */
    @Nullable private ProximiioBeacon lastBeacon;
    /**
     * Position of the last beacon-type fix. An identical fix is marked unchanged in
     * positionUpdate. Both values are zeroed by clearLastBeacon.
     */
    private double lastBeaconLat;
    private double lastBeaconLon;
    /**
     * Size of the last full scan. A half scan with fewer beacons than this is ignored by
     * evaluateBeacons.
     */
    private int lastBeaconCount;
    @Nullable private ProximiioProximity proximiioProximity;
    /**
     * Proximity requests that arrived before Firebase existed. initFirebase hands them to a new
     * ProximiioProximity and empties the list.
     */
    private ArrayList<ProximiioProximityRequest> proximityQueue;
    /**
     * Whether the last scan saw beacons. An empty half scan leaves a true value in place.
     * positionUpdate uses it to decide whether IndoorAtlas fixes must set the floor.
     */
    private boolean beaconsAvailable;
    @Nullable private ProximiioIndoorAtlas proximiioIndoorAtlas;
    /**
     * Last accepted IndoorAtlas fix. A value of 0,0 means none, and trilateration then leaves out
     * the IndoorAtlas point. destroyIndoorAtlas resets both values.
     */
    private double lastIndoorAtlasLat;
    private double lastIndoorAtlasLon;
    private Handler handler;
    /**
     * Both values come from loginSucceeded and are reused each time initFirebase reconnects.
     */
    private String organizationID;
    private String firebaseToken;
    /**
     * True during the MIN_UPTIME window after a client edit in an app that uses a network
     * interval. While it is set, syncNetworkInterval leaves Firebase connected and gives the
     * network a null application.
     */
    private boolean firebaseNeeded;
    /**
     * The primary runnable reconnects Firebase on the interval. The secondary one disconnects it
     * after MIN_UPTIME. The third ends the firebaseNeeded window.
     */
    private Runnable firebasePrimaryRunnable;
    private Runnable firebaseSecondaryRunnable;
    private Runnable firebaseThirdRunnable;
    protected ArrayList<ProximiioApplication> applications;
    @Nullable protected ProximiioApplication currentApplication;
    /**
     * Loading stage. The loading callbacks advance it, ADDED_LISTENER reads it, and positionUpdate
     * waits for DONE.
     */
    private InitStatus initStatus;
    /**
     * Set when a geofence is added or updated, so that the next fix is processed even if the
     * position has not moved. positionUpdate clears it after the geofence checks.
     */
    private boolean geofencesUpdated;
    /**
     * True when the last full update came from a native fix. A repeated IndoorAtlas or beacon
     * position is then still processed. Input changes recheck the Bluetooth need only while it is
     * set.
     */
    private boolean nativeUpdated;
    @Nullable private ProximiioFloor currentFloor;
    protected ArrayList<ProximiioGeofence> geofencesEntered;
    /**
     * Set when a fix arrives before loading is done. itemsLoaded then replays lastLat, lastLon,
     * lastAccuracy and lastType once.
     */
    private boolean updatePositionWhenLoaded;
    /**
     * Position and accuracy last sent through setPosition. They form the baseline for the distance
     * thresholds in positionUpdate.
     */
    private double lastSyncedLat;
    private double lastSyncedLon;
    private double lastSyncedAccuracy;
    private ProximiioNetwork.GeofenceEventType lastType;
    /**
     * Once true, setCurrentApplication skips the first-application network load. initDatabase sets
     * it when it loads a cached database, so data is not fetched twice.
     */
    private boolean firstApplication;

    /**
     * Inputs that carry a beacon filter, kept in step with add, update and delete of inputs.
     */
    protected ArrayList<ProximiioInput> filters;
    /**
     * Set by SET_BLE_FORCED. While true, checkBluetoothNeeded leaves the beacon scan running
     * whatever the distance.
     */
    private boolean forceBluetooth;
    private Runnable nativeIgnoreRunnable;
    private Runnable startRunnable;
    /**
     * Set for the first application when it is in remote mode. The next native fix then loads the
     * network data around that point and clears the flag, and positionUpdate skips its usual
     * processing.
     */
    private boolean tempLocationing;
    /**
     * Placeholder location callback registered while native positioning is paused by
     * setNativeIgnore. nativeIgnoreRunnable removes it.
     */
    private ProximiioLocationPermissions.LocationCallback tempNativePermissions;
    /**
     * Both values are System.nanoTime stamps. One throttles native cloud syncs, and the other
     * times the window in which bad-accuracy native fixes are ignored.
     */
    private long nativePositionUpdateTimer;
    private long nativeBadAccuracyTimer;

    private static final String TAG = "ProximiioService";

    /**
     * Request codes from the client. Each value selects a case in MessageHandler and must match
     * the value the sender uses.
     */
    protected static final int REGISTER_PROXIMIIO = 0;
    protected static final int UNREGISTER_PROXIMIIO = 1;
    protected static final int KILL_SERVICE = 2;
    protected static final int CHECK_PERMISSIONS = 3;
    protected static final int LOCATION_PERMISSION_RESULT = 4;
    protected static final int PLAY_SERVICE_RESULT = 5;
    protected static final int LOGIN = 6;
    protected static final int AUTH = 7;
    protected static final int LOGIN_WITH_EXISTING = 8;
    protected static final int ADD_PLACE = 9;
    protected static final int ADD_FLOOR = 10;
    protected static final int ADD_DEPARTMENT = 11;
    protected static final int ADD_INPUT = 12;
    protected static final int ADD_GEOFENCE = 13;
    protected static final int EDIT_PLACE = 14;
    protected static final int EDIT_FLOOR = 15;
    protected static final int EDIT_DEPARTMENT = 16;
    protected static final int EDIT_INPUT = 17;
    protected static final int EDIT_GEOFENCE = 18;
    protected static final int DELETE_PLACE = 19;
    protected static final int DELETE_FLOOR = 20;
    protected static final int DELETE_DEPARTMENT = 21;
    protected static final int DELETE_INPUT = 22;
    protected static final int DELETE_GEOFENCE = 23;
    protected static final int SET_APP = 24;
    protected static final int ADD_APPLICATION = 25;
    protected static final int EDIT_APPLICATION = 26;
    protected static final int DELETE_APPLICATION = 27;
    protected static final int REGISTER_ACCOUNT = 28;
    protected static final int LOCATION_RESULT = 29;
    protected static final int ADD_PROXIMITY = 30;
    protected static final int REMOVE_PROXIMITY = 32;
    protected static final int ADDED_LISTENER = 33;
    protected static final int ACTIVITY_UPDATES_RESULT = 34;
    protected static final int SET_BLE_FORCED = 35;
    protected static final int BLUETOOTH_REQUEST_RESULT = 36;
    protected static final int CUSTOM_INPUT = 37;
    protected static final int CREATE_USER = 38;

    /**
     * Loading stages in the order the callbacks reach them. ADDED_LISTENER compares them through
     * toInt to decide which snapshot slots to fill.
     */
    private enum InitStatus {
        NONE (0),
        LOGIN (1),
        APPLICATIONS (2),
        PLACES (3),
        FLOORS (4),
        DEPARTMENTS (5),
        INPUTS (6),
        GEOFENCES (7),
        DONE (8);

        private int toInt() {
            return order;
        }

        int order;

        InitStatus(int order) {
            this.order = order;
        }
    }

    /**
     * Set by KILL_SERVICE. onDestroy passes it to the network and the database and, when true,
     * clears the stored login and account.
     */
    private boolean eraseData;

    /**
     * Incoming channel for clients. MessageHandler holds the service only through a weak
     * reference.
     */
    private final Messenger messenger = new Messenger(new MessageHandler(this));

    public ProximiioService () {}

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Fields are built only while context is still null, so this setup runs once for each
        // service instance.
        if (context == null) {
            context = getApplicationContext();
            places = new ArrayList<>();
            floors = new ArrayList<>();
            departments = new ArrayList<>();
            inputs = new ArrayList<>();
            geofences = new ArrayList<>();
            applications = new ArrayList<>();
            filters = new ArrayList<>();
            geofencesEntered = new ArrayList<>();
            networkMap = new HashMap<>();
            networkMap.put(ProximiioNetworkObject.ObjectType.PLACES, places);
            networkMap.put(ProximiioNetworkObject.ObjectType.FLOORS, floors);
            networkMap.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, departments);
            networkMap.put(ProximiioNetworkObject.ObjectType.INPUTS, inputs);
            networkMap.put(ProximiioNetworkObject.ObjectType.GEOFENCES, geofences);
            // The hierarchy is place, then floor, then department, and inputs and geofences both
            // hang under departments.
            parents = new HashMap<>();
            parents.put(ProximiioNetworkObject.ObjectType.PLACES, null);
            parents.put(ProximiioNetworkObject.ObjectType.FLOORS, ProximiioNetworkObject.ObjectType.PLACES);
            parents.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, ProximiioNetworkObject.ObjectType.FLOORS);
            parents.put(ProximiioNetworkObject.ObjectType.INPUTS, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
            parents.put(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
            // The longest ancestor chain: an input or geofence has three ancestors (department,
            // floor, place). setDescription reads this many levels.
            MAX_PARENTS = 3;
            // Each type gets the array of types whose parent it is. For example, PLACES gets
            // [FLOORS] and DEPARTMENTS gets INPUTS and GEOFENCES in HashMap order. A type with no
            // children gets an empty array, so a lookup in addNetworkObject never returns null.
            children = new HashMap<>();
            for (ProximiioNetworkObject.ObjectType type : ProximiioNetworkObject.ObjectType.values()) {
                ArrayList<ProximiioNetworkObject.ObjectType> localChildren = new ArrayList<>();
                for (Map.Entry<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> entry : parents.entrySet()) {
                    if (entry.getValue() == type) {
                        localChildren.add(entry.getKey());
                    }
                }
                children.put(type, localChildren.toArray(new ProximiioNetworkObject.ObjectType[localChildren.size()]));
            }
            proximiioNetwork = new ProximiioNetwork(this, context);
            proximiioLocationPermissions = new ProximiioLocationPermissions(context, this);
            messageList = new ArrayList<>();
            proximityQueue = new ArrayList<>();
            // Reconnects Firebase from scratch, schedules the disconnect after MIN_UPTIME, and
            // reposts itself every network interval. With a 60000 ms interval, syncNetworkInterval
            // first posts it after 55000 ms, and it then repeats every 60000 ms while the app
            // keeps the interval.
            firebasePrimaryRunnable = new Runnable() {
                @Override
                public void run() {
                    destroyFirebase();
                    initFirebase(organizationID, firebaseToken);
                    handler.postDelayed(firebaseSecondaryRunnable, ProximiioFirebase.MIN_UPTIME);
                    if (currentApplication != null && currentApplication.isNetworkInterval()) {
                        handler.postDelayed(this, currentApplication.getNetworkInterval());
                    }
                }
            };
            firebaseSecondaryRunnable = new Runnable() {
                @Override
                public void run() {
                    destroyFirebase();
                }
            };
            // Ends the edit window opened by firebaseNeeded and goes back to the interval
            // schedule, or to a steady connection.
            firebaseThirdRunnable = new Runnable() {
                @Override
                public void run() {
                    firebaseNeeded = false;
                    syncNetworkInterval();
                }
            };
            // Ends a native-ignore pause. It acts only when no ProximiioLocation exists and the
            // app uses native or remote positioning. It drops the placeholder callback, then
            // starts ProximiioLocation, passing true when the app is in remote mode without native
            // positioning.
            nativeIgnoreRunnable = new Runnable() {
                @Override
                public void run() {
                    if (proximiioLocation == null && currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
                        if (tempNativePermissions != null) {
                            proximiioLocationPermissions.removeCallback(tempNativePermissions);
                            tempNativePermissions = null;
                        }
                        proximiioLocation = new ProximiioLocation(ProximiioService.this, proximiioLocationPermissions, !currentApplication.isNativePositioning());
                    }
                }
            };
            initStatus = InitStatus.NONE;
            // The Handler binds to the looper of the thread running onCreate. All runnables here,
            // and MessageHandler, run on it, so the fields are not touched from several threads.
            handler = new Handler();
            // Five seconds after creation with no registered client, the service logs in from the
            // stored token, and stops itself if there is none. REGISTER_PROXIMIIO cancels this.
            startRunnable = new Runnable() {
                @Override
                public void run() {
                    if (clientMessenger == null) {
                        loginWithExisting(true);
                    }
                }
            };
            handler.postDelayed(startRunnable, 5000);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks Android to recreate the service after it is killed. onCreate then runs the
        // five-second login from the stored token.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending interval, native-ignore and login callbacks must not run on a dead service.
        handler.removeCallbacksAndMessages(null);
        // A copy of geofencesEntered is passed because lostGeofences removes from that list while
        // it loops. Every entered geofence exits with the DISCONNECT type before the helpers are
        // torn down.
        lostGeofences(lastLat, lastLon, lastAccuracy, null, ProximiioNetwork.GeofenceEventType.DISCONNECT, new ArrayList<ProximiioGeofence>(geofencesEntered), true);
        if (proximiioProximity != null) {
            proximiioProximity.destroy();
        }
        destroyIndoorAtlas();
        destroyBeaconScan();
        if (proximiioLocation != null) {
            proximiioLocation.destroy();
        }
        destroyFirebase();
        proximiioLocationPermissions.destroy();
        // The network and the database receive eraseData so that they can drop their stored data
        // when KILL_SERVICE asked for it.
        proximiioNetwork.destroy(eraseData);
        if (proximiioDatabase != null) {
            proximiioDatabase.destroy(eraseData);
        }
        if (eraseData) {
            ProximiioStorage.clearLogin(context);
            ProximiioStorage.clearAccount(context);
        }
        clientMessenger = null;
        super.onDestroy();
    }

    /**
     * A static nested class holding a weak reference, so pending messages do not keep the service
     * alive. A message that arrives after the service is gone is logged and passed to the default
     * handler.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<ProximiioService> proximiioService;

        MessageHandler(ProximiioService proximiioService) {
            this.proximiioService = new WeakReference<>(proximiioService);
        }

        @Override
        public void handleMessage(Message msg) {
            ProximiioService proximiioService = this.proximiioService.get();
            if (proximiioService != null) {
                switch (msg.what) {
                    case REGISTER_PROXIMIIO:
                        // Registering cancels the start without a client, then flushes messages
                        // queued while no client was bound, in the order they were queued. A
                        // message that fails again is queued anew.
                        proximiioService.clientMessenger = msg.replyTo;
                        proximiioService.handler.removeCallbacks(proximiioService.startRunnable);
                        ArrayList<Message> storedMessages = new ArrayList<>(proximiioService.messageList);
                        proximiioService.messageList.clear();
                        for (Message storedMsg : storedMessages) {
                            proximiioService.sendMessage(storedMsg.what, storedMsg.obj);
                        }
                        break;
                    case UNREGISTER_PROXIMIIO:
                        proximiioService.clientMessenger = null;
                        break;
                    case KILL_SERVICE:
                        // msg.obj must be a Boolean. stopSelf leads to onDestroy, which reads
                        // eraseData.
                        proximiioService.eraseData = (boolean) msg.obj;
                        proximiioService.stopSelf();
                        break;
                    case CHECK_PERMISSIONS:
                        // Permission checks go first. A NO-network state asks the client to enable
                        // the network, and an existing beacon scan rechecks its own permissions.
                        proximiioService.proximiioLocationPermissions.requestedProximiio();
                        if (!proximiioService.proximiioNetwork.getNetworkOK()) {
                            proximiioService.sendMessage(Proximiio.REQUEST_NETWORK);
                        }
                        if (proximiioService.proximiioBeaconScan != null) {
                            proximiioService.proximiioBeaconScan.requestedProximiio();
                        }
                        break;
                    case LOCATION_PERMISSION_RESULT:
                        // msg.obj maps permission names to grant results.
                        proximiioService.proximiioLocationPermissions.permissionResult((HashMap<String, Integer>) msg.obj);
                        break;
                    case PLAY_SERVICE_RESULT:
                        proximiioService.proximiioLocationPermissions.playServiceResult((Integer) msg.obj);
                        break;
                    case LOGIN:
                        // Acts only when not logged in online or offline. A request arriving
                        // mid-login is dropped. Otherwise LOGGED_IN replies with loggedIn, which is
                        // false for an offline session. msg.obj is {email, password}. Matching
                        // stored credentials open the cached database right away. Different ones
                        // clear the stored login and account first. Unlike AUTH, a match here does
                        // not mark an offline login.
                        if (!proximiioService.loggedIn && !proximiioService.loggedInOffline) {
                            if (!proximiioService.loggingIn) {
                                proximiioService.loggingIn = true;
                                String[] emailPassword = (String[]) msg.obj;
                                switch (proximiioService.previousLogin(emailPassword[0], emailPassword[1])) {
                                    case SAME:
                                        proximiioService.initDatabase(ProximiioStorage.getToken(proximiioService.context));
                                        break;
                                    case DIFFERENT:
                                        ProximiioStorage.clearLogin(proximiioService.context);
                                        ProximiioStorage.clearAccount(proximiioService.context);
                                        break;
                                }
                                // The network login runs even when the cached database was opened,
                                // and its result comes back through loginSucceeded or loginFailed.
                                proximiioService.proximiioNetwork.login(emailPassword[0], emailPassword[1]);
                            }
                        } else {
                            proximiioService.sendMessage(Proximiio.LOGGED_IN, proximiioService.loggedIn);
                        }
                        break;
                    case AUTH:
                        if (!proximiioService.loggedIn && !proximiioService.loggedInOffline) {
                            if (!proximiioService.loggingIn) {
                                proximiioService.loggingIn = true;
                                String authKey = (String) msg.obj;
                                // Unlike LOGIN, a matching key here also marks the offline login
                                // and sends LOGGED_IN false from inside previousLogin.
                                switch (proximiioService.previousLogin(authKey)) {
                                    case SAME:
                                        proximiioService.initDatabase(authKey);
                                        break;
                                    case DIFFERENT:
                                        ProximiioStorage.clearLogin(proximiioService.context);
                                        ProximiioStorage.clearAccount(proximiioService.context);
                                        break;
                                }
                                // The key is checked against the network in every case, and the
                                // result comes back through loginSucceeded, loginFailed or
                                // unAuthorized.
                                proximiioService.proximiioNetwork.auth(authKey);
                            }
                        } else {
                            proximiioService.sendMessage(Proximiio.LOGGED_IN, proximiioService.loggedIn);
                        }
                        break;
                    case LOGIN_WITH_EXISTING:
                        if (!proximiioService.loggedIn && !proximiioService.loggedInOffline) {
                            // Not a startup call, so a missing stored token is reported as a login
                            // failure instead of stopping the service.
                            proximiioService.loginWithExisting(false);
                        } else {
                            proximiioService.sendMessage(Proximiio.LOGGED_IN, proximiioService.loggedIn);
                        }
                        break;
                    case ADD_PLACE:
                        // Each create, edit or delete below first calls firebaseNeeded, so that
                        // interval apps are connected to Firebase while the change takes effect.
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.addPlace((ProximiioPlace) msg.obj);
                        break;
                    case EDIT_PLACE:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.editPlace((ProximiioPlace) msg.obj);
                        break;
                    case DELETE_PLACE:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.deletePlace((String) msg.obj);
                        break;
                    case ADD_FLOOR:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.addFloor((ProximiioFloor) msg.obj);
                        break;
                    case EDIT_FLOOR:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.editFloor((ProximiioFloor) msg.obj);
                        break;
                    case DELETE_FLOOR:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.deleteFloor((String) msg.obj);
                        break;
                    case ADD_DEPARTMENT:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.addDepartment((ProximiioDepartment) msg.obj);
                        break;
                    case EDIT_DEPARTMENT:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.editDepartment((ProximiioDepartment) msg.obj);
                        break;
                    case DELETE_DEPARTMENT:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.deleteDepartment((String) msg.obj);
                        break;
                    case ADD_INPUT:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.addInput((ProximiioInput) msg.obj);
                        break;
                    case EDIT_INPUT:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.editInput((ProximiioInput) msg.obj);
                        break;
                    case DELETE_INPUT:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.deleteInput((String) msg.obj);
                        break;
                    case ADD_GEOFENCE:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.addGeofence((ProximiioGeofence) msg.obj);
                        break;
                    case EDIT_GEOFENCE:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.editGeofence((ProximiioGeofence) msg.obj);
                        break;
                    case DELETE_GEOFENCE:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.deleteGeofence((String) msg.obj);
                        break;
                    case SET_APP:
                        // msg.obj is an application ID or null. The handler acts only when it
                        // differs from the stored one, and the new value is stored first. For
                        // example, with "a" stored and "b" unknown, "b" is stored and the
                        // selection is cleared if any applications are loaded. If none are loaded
                        // yet, addApplication selects "b" when it arrives.
                        String id = (String) msg.obj;
                        String storedID = ProximiioStorage.getApp(proximiioService.context);
                        if (id != null ? !id.equals(storedID) : storedID != null) {
                            ProximiioStorage.setApp(id, proximiioService.context);
                            boolean found = false;
                            if (id != null) {
                                for (ProximiioApplication application : proximiioService.applications) {
                                    if (application.getID().equals(id)) {
                                        proximiioService.setCurrentApplication(application);
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found && !proximiioService.applications.isEmpty()) {
                                proximiioService.setCurrentApplication(null);
                            }
                        }
                        break;
                    case ADD_APPLICATION:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.addApplication((ProximiioApplication) msg.obj);
                        break;
                    case EDIT_APPLICATION:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.editApplication((ProximiioApplication) msg.obj);
                        break;
                    case DELETE_APPLICATION:
                        proximiioService.firebaseNeeded();
                        proximiioService.proximiioNetwork.deleteApplication((String) msg.obj);
                        break;
                    case REGISTER_ACCOUNT:
                        if (!proximiioService.registering) {
                            proximiioService.registering = true;
                            // msg.obj carries seven strings, passed to register in array order.
                            String[] strings = (String[]) msg.obj;
                            proximiioService.proximiioNetwork.register(strings[0], strings[1], strings[2], strings[3], strings[4], strings[5], strings[6]);
                        }
                        break;
                    case LOCATION_RESULT:
                        proximiioService.proximiioLocationPermissions.locationResult((Integer) msg.obj);
                        break;
                    case ADD_PROXIMITY:
                        // A request that tracks the real position starts from the last known fix.
                        // ProximiioProximity needs Firebase, so the request is queued until
                        // initFirebase creates both.
                        ProximiioProximityRequest request = (ProximiioProximityRequest) msg.obj;
                        if (request.usesRealPosition()) {
                            request.updatePosition(proximiioService.lastLat, proximiioService.lastLon);
                        }
                        if (proximiioService.proximiioProximity == null) {
                            if (proximiioService.proximiioFirebase != null) {
                                proximiioService.proximiioProximity = new ProximiioProximity(proximiioService, proximiioService.proximiioFirebase, proximiioService.proximiioNetwork.getID());
                                proximiioService.proximiioProximity.addListener(request);
                            } else {
                                proximiioService.proximityQueue.add(request);
                            }
                        } else {
                            proximiioService.proximiioProximity.addListener(request);
                        }
                        break;
                    case REMOVE_PROXIMITY:
                        // A queued request can be dropped from the queue only while Firebase is
                        // absent, since the queue is empty once Firebase exists.
                        if (proximiioService.proximiioProximity != null) {
                            proximiioService.proximiioProximity.removeListener((ProximiioProximityRequest) msg.obj);
                        } else if (proximiioService.proximiioFirebase == null) {
                            proximiioService.proximityQueue.remove(msg.obj);
                        }
                        break;
                    // Snapshot sent as ADD_LISTENER_RESPONSE. Index 0 to 4 hold places, floors, departments,
                    // inputs and geofences. Index 5 holds the applications and 10 the current
                    // application. Index 6 holds the entered geofences and 7 whether the login is
                    // online. Index 8 holds {lat, lon, accuracy} and 9 the current floor. Index 11
                    // says whether loading is done and 12 echoes msg.obj. A slot stays null until
                    // its init stage is reached. Slots 11 and 12 are always filled. The lists are
                    // the live fields, not copies. The receiver depends on these indices.
                    case ADDED_LISTENER:
                        Object[] snapshot = new Object[13];
                        if (proximiioService.initStatus.toInt() >= InitStatus.NONE.toInt()) {
                            snapshot[11] = proximiioService.initStatus == InitStatus.DONE;
                            snapshot[12] = msg.obj;
                        }
                        // Slot 7 stays null when neither login flag is set.
                        if (proximiioService.initStatus.toInt() > InitStatus.NONE.toInt()) {
                            if (proximiioService.loggedIn) {
                                snapshot[7] = true;
                            } else if (proximiioService.loggedInOffline) {
                                snapshot[7] = false;
                            }
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.APPLICATIONS.toInt()) {
                            snapshot[5] = proximiioService.applications;
                            snapshot[10] = proximiioService.currentApplication;
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.PLACES.toInt()) {
                            snapshot[0] = proximiioService.places;
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.FLOORS.toInt()) {
                            snapshot[1] = proximiioService.floors;
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.DEPARTMENTS.toInt()) {
                            snapshot[2] = proximiioService.departments;
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.INPUTS.toInt()) {
                            snapshot[3] = proximiioService.inputs;
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.GEOFENCES.toInt()) {
                            snapshot[4] = proximiioService.geofences;
                        }
                        if (proximiioService.initStatus.toInt() >= InitStatus.DONE.toInt()) {
                            snapshot[6] = proximiioService.geofencesEntered.toArray(new ProximiioGeofence[proximiioService.geofencesEntered.size()]);
                            snapshot[8] = new double[] {proximiioService.lastLat, proximiioService.lastLon, proximiioService.lastAccuracy};
                            snapshot[9] = proximiioService.currentFloor;
                        }
                        proximiioService.sendMessage(Proximiio.ADD_LISTENER_RESPONSE, snapshot);
                        break;
                    case ACTIVITY_UPDATES_RESULT:
                        proximiioService.proximiioLocationPermissions.activityUpdatesResult((Integer) msg.obj);
                        break;
                    case SET_BLE_FORCED:
                        // Acts only on a change. Forcing creates the scan if needed. Unforcing
                        // leaves the scan running, and later native fixes decide through
                        // checkBluetoothNeeded.
                        boolean forceBluetooth = (boolean) msg.obj;
                        if (forceBluetooth != proximiioService.forceBluetooth) {
                            proximiioService.forceBluetooth = forceBluetooth;
                            if (proximiioService.forceBluetooth) {
                                proximiioService.createBeaconScan();
                                if (proximiioService.proximiioBeaconScan != null) {
                                    proximiioService.proximiioBeaconScan.setForced(true);
                                }
                            } else if (proximiioService.proximiioBeaconScan != null) {
                                proximiioService.proximiioBeaconScan.setForced(false);
                            }
                        }
                        break;
                    case BLUETOOTH_REQUEST_RESULT:
                        if (proximiioService.proximiioBeaconScan != null) {
                            proximiioService.proximiioBeaconScan.bluetoothRequestResult();
                        }
                        break;
                    case CUSTOM_INPUT:
                        // msg.obj is {uid, lat, lon, accuracy}. Only an input of type CUSTOM with
                        // that ID is used, and any other ID is ignored. The last beacon is
                        // cleared, so beacon state no longer applies. The floor is then taken from
                        // the input, before positionUpdate runs with the CUSTOM type.
                        Object[] data = (Object[]) msg.obj;
                        String uid = (String) data[0];
                        double lat = (double) data[1];
                        double lon = (double) data[2];
                        double accuracy = (double) data[3];
                        for (ProximiioNetworkObject networkObject : proximiioService.inputs) {
                            ProximiioInput input = (ProximiioInput) networkObject;
                            if (input.getID().equals(uid) && input.getInputType() == ProximiioInput.InputType.CUSTOM) {
                                proximiioService.clearLastBeacon();
                                proximiioService.checkCurrentFloor(input, lat, lon, accuracy, ProximiioNetwork.GeofenceEventType.CUSTOM);
                                proximiioService.positionUpdate(lat, lon, accuracy, input, ProximiioNetwork.GeofenceEventType.CUSTOM, false);
                                break;
                            }
                        }
                        break;
                    case CREATE_USER:
                        proximiioService.proximiioNetwork.createUser((String) msg.obj);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } else {
                Log.e(TAG, "No weak reference!");
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Sends a code with no payload.
     */
    protected void sendMessage(int code) {
        sendMessage(code, null);
    }

    protected void sendMessage(int code, Object obj) {
        // The Message has no target Handler. If sending fails with RemoteException it is kept in
        // messageList and sent again at the next REGISTER_PROXIMIIO.
        Message msg = Message.obtain(null, code, obj);
        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                messageList.add(msg);
                Log.e(TAG, "RemoteException!");
                e.printStackTrace();
            }
        } else {
            messageList.add(msg);
        }
    }

    /**
     * Does nothing when a database for the same key is already open, which happens when an offline
     * login is followed by the network confirmation. A new database fetches applications from the
     * network, and the loaded callbacks carry initialisation on from there. A cached one loads at
     * once and jumps to DONE, with firstApplication set so that no second network load starts.
     */
    private void initDatabase(String authKey) {
        if (proximiioDatabase == null || !proximiioDatabase.getAuthKey().equals(authKey)) {
            if (proximiioDatabase != null) {
                proximiioDatabase.destroy(false);
            }
            proximiioDatabase = new ProximiioDatabase(context, authKey, this, proximiioNetwork);
            proximiioNetwork.setDatabase(proximiioDatabase);
            if (proximiioDatabase.isFirst()) {
                proximiioNetwork.getApplications();
            } else {
                firstApplication = true;
                proximiioDatabase.load();
                itemsLoaded();
            }
        }
    }

    /**
     * Marks loading complete, tells the client, and replays a fix that arrived during loading.
     */
    protected void itemsLoaded() {
        initStatus = InitStatus.DONE;
        sendMessage(Proximiio.ITEMS_LOADED);
        if (updatePositionWhenLoaded) {
            updatePositionWhenLoaded = false;
            positionUpdate(lastLat, lastLon, lastAccuracy, lastType);
        }
    }

    private void initFirebase(String organizationID, String token) {
        // Does nothing if Firebase is already connected. Queued proximity requests are moved into
        // a new ProximiioProximity as soon as Firebase exists.
        if (proximiioFirebase == null) {
            String productID = proximiioNetwork.getID();
            proximiioFirebase = new ProximiioFirebase(context, organizationID, token, this, proximiioDatabase, productID, ProximiioStorage.getDatabaseEventTimestamp(context));
            if (!proximityQueue.isEmpty()) {
                proximiioProximity = new ProximiioProximity(this, proximiioFirebase, productID);
                for (ProximiioProximityRequest request : proximityQueue) {
                    proximiioProximity.addListener(request);
                }
                proximityQueue.clear();
            }
        }
    }

    private void syncNetworkInterval() {
        // Outside an edit window, pending connect and disconnect runnables are cancelled. Interval
        // apps then disconnect and reconnect every interval, starting 5000 ms early, and other
        // apps keep one steady connection. During an edit window the network receives a null
        // application.
        if (!firebaseNeeded) {
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            if (currentApplication != null && currentApplication.isNetworkInterval()) {
                destroyFirebase();
                handler.postDelayed(firebasePrimaryRunnable, (int) (currentApplication.getNetworkInterval() - 5000F));
            } else {
                initFirebase(organizationID, firebaseToken);
            }
            proximiioNetwork.setApplication(currentApplication);
        } else {
            proximiioNetwork.setApplication(null);
        }
    }

    /**
     * Only for apps with a network interval. It connects Firebase now and ends the window
     * MIN_UPTIME after the latest edit, since each edit cancels and reposts the third runnable.
     */
    private void firebaseNeeded() {
        if (currentApplication != null && currentApplication.isNetworkInterval()) {
            firebaseNeeded = true;
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            handler.removeCallbacks(firebaseThirdRunnable);
            initFirebase(organizationID, firebaseToken);
            handler.postDelayed(firebaseThirdRunnable, ProximiioFirebase.MIN_UPTIME);
        }
    }

    /**
     * NEW_KEY means no stored token. SAME and DIFFERENT compare the request with the stored login.
     */
    private enum LoginKeyStatus {
        NEW_KEY,
        SAME,
        DIFFERENT
    }

    /**
     * On a matching token this also marks the offline login and sends LOGGED_IN with false.
     */
    private LoginKeyStatus previousLogin(String authKey) {
        String storedToken = ProximiioStorage.getToken(context);
        if (storedToken == null) {
            return LoginKeyStatus.NEW_KEY;
        } else if (authKey.equals(storedToken)) {
            loggedInOffline = true;
            sendMessage(Proximiio.LOGGED_IN, false);
            return LoginKeyStatus.SAME;
        } else {
            return LoginKeyStatus.DIFFERENT;
        }
    }

    /**
     * SAME needs a stored token plus stored credentials that match both email and password. With a
     * token but no stored credentials, the result is DIFFERENT.
     */
    private LoginKeyStatus previousLogin(String email, String password) {
        String storedToken = ProximiioStorage.getToken(context);
        String[] emailPassword = ProximiioStorage.getEmailPassword(context);
        if (storedToken == null) {
            return LoginKeyStatus.NEW_KEY;
        } else if (emailPassword != null && emailPassword[0].equals(email) && emailPassword[1].equals(password)) {
            return LoginKeyStatus.SAME;
        } else {
            return LoginKeyStatus.DIFFERENT;
        }
    }

    protected void loginFailed(int code) {
        // Code 0 is a network error, 401 means rejected credentials, and any other code is
        // unknown. A network error during an offline session sends no error and retries auth with
        // the stored token after LOGIN_RETRY_TIME (30 s), if a client is still bound. Other codes
        // end the offline session. Without a client the service stops.
        loggingIn = false;
        loggedIn = false;
        if (clientMessenger != null) {
            ProximiioListener.LoginError error;
            switch (code) {
                case 0:
                    error = ProximiioListener.LoginError.NETWORK_ERROR;
                    break;
                case 401:
                    loggedInOffline = false;
                    error = ProximiioListener.LoginError.LOGIN_FAILED;
                    break;
                default:
                    loggedInOffline = false;
                    error = ProximiioListener.LoginError.UNKNOWN_ERROR;
                    Log.w(TAG, "Login encountered an unknown error code: " + code);
            }
            if (error == ProximiioListener.LoginError.NETWORK_ERROR && loggedInOffline) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clientMessenger != null) {
                            proximiioNetwork.auth(ProximiioStorage.getToken(context));
                        }
                    }
                }, LOGIN_RETRY_TIME);
            } else {
                sendMessage(Proximiio.ERROR, error);
            }
        } else {
            stopSelf();
        }
    }

    protected void unAuthorized() {
        // The stored login is cleared and every login flag is reset. The client receives
        // LOGIN_FAILED, or the service stops if no client is bound.
        ProximiioStorage.clearLogin(context);
        loggedIn = false;
        loggedInOffline = false;
        loggingIn = false;
        if (clientMessenger != null) {
            sendMessage(Proximiio.ERROR, ProximiioListener.LoginError.LOGIN_FAILED);
        } else {
            stopSelf();
        }
    }

    /**
     * Stores the credentials only when not yet logged in, so that a later LOGIN can match them in
     * previousLogin.
     */
    protected void loginSucceeded(String authKey, String email, String password, String organizationID, String token) {
        if (!loggedIn) {
            ProximiioStorage.setEmailPassword(email, password, context);
            loginSucceeded(authKey, organizationID, token);
        }
    }

    protected void loginSucceeded(String authKey, String organizationID, String firebaseToken) {
        // The token is stored and initStatus is raised to LOGIN but never lowered. initDatabase
        // reuses a database already opened offline for the same key. Firebase and the network
        // interval are set up now if an application was already chosen, and otherwise when
        // setCurrentApplication runs.
        if (!loggedIn) {
            loggedIn = true;
            loggingIn = false;
            ProximiioStorage.setToken(authKey, context);
            this.organizationID = organizationID;
            this.firebaseToken = firebaseToken;
            sendMessage(Proximiio.LOGGED_IN, true);
            if (initStatus.toInt() < InitStatus.LOGIN.toInt()) {
                initStatus = InitStatus.LOGIN;
            }
            initDatabase(authKey);
            if (currentApplication != null) {
                syncNetworkInterval();
            }
        }
    }

    /**
     * fromStartupTimer is true only from the startup timer, where a missing token stops the
     * service silently. From a client request, a missing token reports a login failure. With a
     * token, the user is treated as logged in offline and the database opens while network auth
     * runs.
     */
    private void loginWithExisting(boolean fromStartupTimer) {
        if (!loggingIn) {
            loggingIn = true;
            String authKey = ProximiioStorage.getToken(context);
            if (authKey != null) {
                loggedInOffline = true;
                sendMessage(Proximiio.LOGGED_IN, false);
                initStatus = InitStatus.LOGIN;
                initDatabase(authKey);
                proximiioNetwork.auth(authKey);
            } else if (!fromStartupTimer) {
                unAuthorized();
            } else {
                stopSelf();
            }
        }
    }

    protected void registrationSucceeded() {
        registering = false;
        sendMessage(Proximiio.REGISTRATION_OK);
    }

    protected void registrationFailed(ProximiioListener.RegistrationError error) {
        registering = false;
        sendMessage(Proximiio.REGISTRATION_FAILED, error);
    }

    protected void push(String message) {
        if (message != null) {
            sendMessage(Proximiio.PUSH, message);
        } else {
            Log.e(TAG, "Push with null title!");
        }
    }

    protected void output(JSONObject jsonObject) {
        sendMessage(Proximiio.OUTPUT, jsonObject);
    }

    private static final float DEFAULT_INDOORATLAS_ACCURACY = 2.0f;
    /**
     * All distances here are in metres, matching Location.distanceBetween. This value is the
     * smallest search radius used by getNearestPlace and bluetoothNeeded.
     */
    private static final float POWER_SAVE_TRIGGER_DISTANCE = 150;
    /**
     * A cloud sync needs a move of at least half the accuracy, with a floor of
     * MIN_CLOUD_UPDATE_TRIGGER metres.
     */
    private static final float ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER = 0.5f;
    private static final float MIN_CLOUD_UPDATE_TRIGGER = 1;
    private static final float INDOORATLAS_CLOUD_UPDATE_TRIGGER = 1;
    private static final float TRILATERATION_ACCURACY_MULTIPLIER = 1.1f;
    /**
     * A challenger beacon's distance is multiplied by this before it is compared with the current
     * nearest beacon.
     */
    private static final float NEAREST_BEACON_CHALLENGER_ACCURACY_MULTIPLIER = 1.4f; //bigger number removes flickery behavior
    private static final int LOGIN_RETRY_TIME = 30 * 1000;
    /**
     * Both times here are in seconds, compared against nanoTime differences divided by 1000000000.
     * NATIVE_BAD_ACCURACY is in metres.
     */
    private static final int NATIVE_BAD_ACCURACY_IGNORE_TIME = 90;
    private static final float NATIVE_BAD_ACCURACY = 50;
    private static final int NATIVE_POSITION_UPDATE_TIME = 60;

    /**
     * time is in milliseconds. A positive time pauses native positioning: ProximiioLocation is
     * destroyed, a placeholder callback is registered, and nativeIgnoreRunnable is posted. Each
     * call cancels the pending runnable first, so steady beacon or IndoorAtlas fixes keep the
     * pause going. A time of zero, or temporary locationing, restarts native positioning at once.
     */
    private void setNativeIgnore(int time) {
        handler.removeCallbacks(nativeIgnoreRunnable);
        if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
            if (time > 0 && !tempLocationing) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
                if (tempNativePermissions == null) {
                    // The shared location request is refreshed before the placeholder returns it
                    // through getLocationRequest.
                    ProximiioLocation.refreshLocationRequest(this);
                    tempNativePermissions = new ProximiioLocationPermissions.LocationCallback() {
                        @Override
                        public void locationRequestSuccess(@NonNull GoogleApiClient googleApiClient) {
                        }

                        @Nullable
                        @Override
                        public LocationRequest getLocationRequest() {
                            return ProximiioLocation.getLocationRequest();
                        }

                        @Override
                        public boolean needsBluetooth() {
                            // The placeholder asks for location permissions only and never for
                            // Bluetooth.
                            return false;
                        }
                    };
                    proximiioLocationPermissions.addCallback(tempNativePermissions);
                }
                handler.postDelayed(nativeIgnoreRunnable, time);
            } else {
                nativeIgnoreRunnable.run();
            }
        }
    }

    /**
     * Entry for callers that have no input and are not on a half scan.
     */
    protected void positionUpdate(double lat, double lon, double accuracy, ProximiioNetwork.GeofenceEventType type) {
        positionUpdate(lat, lon, accuracy, null, type, false);
    }

    /**
     * Before DONE, the fix is stored for itemsLoaded and dropped, except during temporary
     * locationing, when it goes on to the NATIVE case to trigger the first network load. The
     * switch applies source-specific filters, and a return there drops the fix completely. Full
     * updates then run geofence checks, cloud sync, proximity and database updates. Every fix that
     * gets through updates lastLat, lastLon and POSITION.
     */
    private void positionUpdate(double lat, double lon, double accuracy, @Nullable ProximiioInput input, ProximiioNetwork.GeofenceEventType type, boolean halfScan) {
        boolean positionUnchanged = false;
        if (initStatus != InitStatus.DONE) {
            lastLat = lat;
            lastLon = lon;
            lastAccuracy = accuracy;
            lastType = type;
            updatePositionWhenLoaded = true;
            if (!tempLocationing) {
                return;
            }
        }
        switch (type) {
            // An IndoorAtlas fix pauses native positioning and skips an exact repeat unless native
            // or geofence state changed. Without beacons in use or in range, it must land on an
            // IndoorAtlas floor to count. In a beacon trilateration app it is only stored, and
            // evaluateBeacons folds it in as a weighted point.
            case INDOORATLAS:
                lastAccuracy = accuracy;
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME);
                if (lat == lastIndoorAtlasLat && lon == lastIndoorAtlasLon && !nativeUpdated && !geofencesUpdated) {
                    return;
                }
                lastIndoorAtlasLat = lat;
                lastIndoorAtlasLon = lon;
                if (currentApplication != null) {
                    if ((!currentApplication.isIBeacons() && !currentApplication.isEddystones()) || !beaconsAvailable) {
                        if (!changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type)) {
                            return;
                        }
                    } else if (currentApplication.isBluetoothTrilateration()) {
                        return;
                    }
                }
                break;
            case BEACON:
            case TRILATERATED:
            case CUSTOM:
                lastAccuracy = accuracy;
                // A beacon, trilaterated or custom fix postpones native positioning by the app's
                // activation time, or by the default when no app is chosen.
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME);
                // An unchanged beacon position still runs the geofence checks below, but
                // positionUnchanged skips the cloud sync, proximity and database update.
                if (lat != lastBeaconLat || lon != lastBeaconLon || nativeUpdated || geofencesUpdated) {
                    lastBeaconLat = lat;
                    lastBeaconLon = lon;
                } else {
                    positionUnchanged = true;
                }
                break;
            case NATIVE:
                if (!tempLocationing) {
                    long nanoTime = System.nanoTime();
                    // A native fix is dropped if the previous update was native, its accuracy is
                    // at least 50 m, and less than 90 s have passed since the last accepted native
                    // fix. For example, after a fix accepted at 0 s, a 60 m fix at 30 s is
                    // dropped, and the same fix at 95 s is accepted and restarts the timer.
                    if (!(nativeUpdated && accuracy >= NATIVE_BAD_ACCURACY && (nanoTime - nativeBadAccuracyTimer) / 1000000000 < NATIVE_BAD_ACCURACY_IGNORE_TIME)) {
                        nativeBadAccuracyTimer = nanoTime;
                        checkBluetoothNeeded(lat, lon, accuracy, null);
                        // IndoorAtlas apps prefer a floor with an IndoorAtlas plan. Other apps
                        // take the nearest floor with a floor plan.
                        if (currentApplication != null && currentApplication.isIndoorAtlas()) {
                            //indooratlas preference
                            changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type);
                        } else {
                            //nearest floor plan floor
                            changeFloorToNearest(lat, lon, accuracy, type);
                        }
                    } else {
                        return;
                    }
                } else {
                    // In temporary locationing, the first native fix taken while the database is
                    // not loading loads the network data around it. No POSITION message is sent
                    // for it.
                    if (!proximiioDatabase.isLoading()) {
                        proximiioNetwork.load(lat, lon);
                        tempLocationing = false;
                    }
                    return;
                }
            // The accepted NATIVE path falls through to here and goes on to the common processing.
            default:
                break;
        }

        // Half scans from trilateration skip geofences, cloud sync, proximity and database
        // updates, and only refresh the last position and POSITION.
        if (!halfScan) {
            if (type == ProximiioNetwork.GeofenceEventType.NATIVE) {
                lastAccuracy = accuracy;
                nativeUpdated = true;
            } else {
                nativeUpdated = false;
            }

            for (ProximiioNetworkObject networkObject : geofences) {
                ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
                if (geofence.atFloor(currentFloor)) {
                    // Geofences on other floors are skipped. Only beacon fixes pass their accuracy
                    // to checkEntered, and the other types pass null.
                    ProximiioGeofence.EnterState enterState = geofence.checkEntered(lat, lon, type == ProximiioNetwork.GeofenceEventType.BEACON ? accuracy : null);
                    switch (enterState) {
                        case ENTER:
                            geofence.setEntered(true, proximiioDatabase);
                            proximiioNetwork.geofenceEvent(lat, lon, accuracy, geofence, input, ProximiioNetwork.GeofenceEvent.ENTER, type);
                            sendMessage(Proximiio.GEOFENCE_ENTER, geofence);
                            geofencesEntered.add(geofence);
                            break;
                        case EXIT:
                            // The EXIT event is created before the entered flag is cleared, and
                            // the returned dwell time travels with the GEOFENCE_EXIT message.
                            Long dwellTime = proximiioNetwork.geofenceEvent(lat, lon, accuracy, geofence, input, ProximiioNetwork.GeofenceEvent.EXIT, type);
                            sendMessage(Proximiio.GEOFENCE_EXIT, new Object[]{geofence, dwellTime});
                            geofence.setEntered(false, proximiioDatabase);
                            geofencesEntered.remove(geofence);
                            break;
                        default:
                            break;
                    }
                }
            }
            geofencesUpdated = false;
            if (!positionUnchanged) {
                // For apps that use geofence positioning, the cloud gets a position only while at
                // least one geofence is entered.
                if (currentApplication == null || !currentApplication.isGeofencePositioning() || geofencesEntered.size() > 0) {
                    float[] results = {0};
                    Location.distanceBetween(lat, lon, lastSyncedLat, lastSyncedLon, results);
                    long nanoTime = System.nanoTime();
                    // Native fixes reach the cloud at most once every 60 s. The timer restarts
                    // even when the distance test below then sends nothing.
                    if (type != ProximiioNetwork.GeofenceEventType.NATIVE || (nanoTime - nativePositionUpdateTimer) / 1000000000 >= NATIVE_POSITION_UPDATE_TIME) {
                        nativePositionUpdateTimer = nanoTime;
                        // A sync needs a move beyond either threshold, so the smaller one decides.
                        // For example, with accuracy 10 and a last synced accuracy of 4, the
                        // thresholds are 5 and 2, so a 2 m move syncs. IndoorAtlas fixes also sync
                        // after 1 m.
                        if (results[0] >= Math.max(accuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER) ||
                                results[0] >= Math.max(lastSyncedAccuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER) ||
                                (type == ProximiioNetwork.GeofenceEventType.INDOORATLAS && results[0] >= INDOORATLAS_CLOUD_UPDATE_TRIGGER)) {
                            lastSyncedLat = lat;
                            lastSyncedLon = lon;
                            lastSyncedAccuracy = accuracy;
                            proximiioNetwork.setPosition(lat, lon, accuracy, type, currentFloor);
                        }
                    }
                }
                if (proximiioProximity != null) {
                    proximiioProximity.updateRealPosition(lat, lon);
                }
                // The database is asked to check for data around the new position until storage
                // reports it complete.
                if (!ProximiioStorage.getDatabaseComplete(context, false)) {
                    proximiioDatabase.checkUpdate(lat, lon);
                }
            }
        }
        // The last position and the POSITION message are updated for every fix that reached this
        // point, half scans included.
        lastLat = lat;
        lastLon = lon;
        sendMessage(Proximiio.POSITION, new double[]{lat, lon, accuracy});
    }

    private void changeFloor(@Nullable ProximiioFloor targetFloor, double lat, double lon, double accuracy, @Nullable ProximiioInput input, ProximiioNetwork.GeofenceEventType type) {
        // currentFloor must be set before lostGeofences, because atFloor is tested against it.
        // Entered geofences not on the new floor exit with this fix's data. IndoorAtlas then
        // switches floor plans and the client hears of the new floor, which can be null.
        currentFloor = targetFloor;
        lostGeofences(lat, lon, accuracy, input, type, geofences, false);
        updateIndoorAtlas();
        sendMessage(Proximiio.CHANGED_FLOOR, targetFloor);
    }

    private void changeFloorToNearest(double lat, double lon, double accuracy, ProximiioNetwork.GeofenceEventType type) {
        // The floor can become null when no place is in range or it has no floor with a plan.
        ProximiioFloor nearestFloor = getNearestFloorPlanFloor(lat, lon, accuracy);
        if (nearestFloor != currentFloor) {
            changeFloor(nearestFloor, lat, lon, accuracy, null, type);
        }
    }

    /**
     * Searches only when the current floor has no IndoorAtlas plan, and moves only to a floor in a
     * different place from the current one. Returns whether the current floor ends up with an
     * IndoorAtlas plan. For example, on a floor that has one, no search runs and the result is
     * true.
     */
    private boolean changeFloorToNearestIndoorAtlasFloor(double lat, double lon, double accuracy, ProximiioNetwork.GeofenceEventType type) {
        if (currentFloor == null || currentFloor.getIndoorAtlasFloorPlanID() == null) {
            ProximiioFloor nearestFloor = getNearestIndoorAtlasFloorPlanFloor(lat, lon, accuracy);
            if (nearestFloor != currentFloor) {
                if (nearestFloor != null && (currentFloor == null || nearestFloor.getParent() != currentFloor.getParent())) {
                    changeFloor(nearestFloor, lat, lon, accuracy, null, type);
                }
            }
        }
        if (currentFloor != null && currentFloor.getIndoorAtlasFloorPlanID() != null) {
            return true;
        }
        return false;
    }

    @Nullable
    private ProximiioPlace getNearestPlace(double lat, double lon, double accuracy) {
        ProximiioPlace targetPlace = null;
        float[] results = new float[1];
        // The search radius is the larger of 150 m and twice the accuracy. For example, accuracy
        // 100 gives 200 m. The closest place inside it wins, and with none inside the result is
        // null.
        float smallestDistance = Math.max(POWER_SAVE_TRIGGER_DISTANCE, ((float) accuracy) * 2);
        for (ProximiioNetworkObject networkObject : places) {
            ProximiioPlace place = (ProximiioPlace) networkObject;
            Location.distanceBetween(lat, lon, place.getLat(), place.getLon(), results);
            float distance = results[0];
            if (distance < smallestDistance) {
                smallestDistance = distance;
                targetPlace = place;
            }
        }
        return targetPlace;
    }

    @Nullable
    private ProximiioFloor getNearestFloorPlanFloor(double lat, double lon, double accuracy) {
        ProximiioPlace targetPlace = getNearestPlace(lat, lon, accuracy);
        if (targetPlace != null) {
            ArrayList<ProximiioNetworkObject> children = targetPlace.getChildren();
            // With one floor, it counts only if it has a plan. With several, only numbered floors
            // with plans compete.
            switch (children.size()) {
                case 0:
                    return null;
                case 1:
                    ProximiioFloor floor = (ProximiioFloor) children.get(0);
                    if (floor.hasFloorPlan()) {
                        return floor;
                    }
                    return null;
                default:
                    ProximiioFloor targetFloor = null;
                    Integer targetFloorNumber = null;
                    boolean hasFloorPlan = false;
                    for (ProximiioNetworkObject networkObject : children) {
                        ProximiioFloor candidate = (ProximiioFloor) networkObject;
                        Integer candidateNumber = candidate.getFloorNumber();
                        if (candidateNumber != null && candidate.hasFloorPlan()) {
                            hasFloorPlan = true;
                            // move towards floor 0 without changing sides of it
                            if (targetFloor == null || (targetFloor.getFloorNumber() == null ||
                                    (targetFloorNumber < 0 && candidateNumber <= 0 && candidateNumber > targetFloorNumber) ||
                                    (targetFloorNumber > 0 && candidateNumber >= 0 && candidateNumber < targetFloorNumber))) {
                                targetFloor = candidate;
                                targetFloorNumber = candidateNumber;
                            }
                        }
                    }
                    if (hasFloorPlan) {
                        return targetFloor;
                    } else {
                        // When no numbered floor has a plan, the first floor with a plan is used,
                        // in child order.
                        return getFirstFloorPlanFloor(children);
                    }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the first floor of the nearest place that has an IndoorAtlas plan ID, in child
     * order, or null.
     */
    @Nullable
    private ProximiioFloor getNearestIndoorAtlasFloorPlanFloor(double lat, double lon, double accuracy) {
        ProximiioPlace targetPlace = getNearestPlace(lat, lon, accuracy);
        if (targetPlace != null) {
            ArrayList<ProximiioNetworkObject> children = targetPlace.getChildren();
            for (ProximiioNetworkObject networkObject : children) {
                ProximiioFloor floor = (ProximiioFloor) networkObject;
                if (floor.getIndoorAtlasFloorPlanID() != null) {
                    return floor;
                }
            }
        }
        return null;
    }

    @Nullable
    private ProximiioFloor getFirstFloorPlanFloor(ArrayList<ProximiioNetworkObject> children) {
        for (ProximiioNetworkObject networkObject : children) {
            ProximiioFloor floor = (ProximiioFloor) networkObject;
            if (floor.hasFloorPlan()) {
                return floor;
            }
        }
        return null;
    }

    /**
     * Turns the beacon scan on or off by distance to beacon inputs, only for apps using iBeacons
     * or Eddystones. It does nothing while Bluetooth is forced. When addedInput is given, it is
     * tested first, and the other inputs only when it is not near.
     */
    private void checkBluetoothNeeded(double lat, double lon, double accuracy, @Nullable ProximiioInput addedInput) {
        if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons())) {
            if (!forceBluetooth) {
                boolean needed;
                if (addedInput != null) {
                    needed = bluetoothNeeded(lat, lon, accuracy, addedInput) || bluetoothNeeded(lat, lon, accuracy);
                } else {
                    needed = bluetoothNeeded(lat, lon, accuracy);
                }
                if (!needed) {
                    if (proximiioBeaconScan != null) {
                        destroyBeaconScan();
                    }
                } else {
                    if (proximiioBeaconScan == null) {
                        createBeaconScan();
                    }
                }
            }
        }
    }

    /**
     * Only inputs with a beacon filter count. One is near when it lies closer than the larger of
     * 150 m and twice the accuracy.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput input) {
        if (input.getFilter() != null) {
            double targetDistance = Math.max(POWER_SAVE_TRIGGER_DISTANCE, accuracy * 2);
            float[] results = new float[1];
            Location.distanceBetween(lat, lon, input.getLat(), input.getLon(), results);
            float distance = results[0];
            if (distance < targetDistance) {
                return true;
            }
        }
        return false;
    }

    private boolean bluetoothNeeded(double lat, double lon, double accuracy) {
        // True as soon as any filtered input is near, and false for an empty input list.
        for (ProximiioNetworkObject networkObject : inputs) {
            ProximiioInput input = (ProximiioInput) networkObject;
            if (bluetoothNeeded(lat, lon, accuracy, input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * halfScan marks a partial scan result. A half scan is used only when it has at least as many
     * beacons as the last full scan, and it feeds trilateration alone. A full scan picks the
     * nearest beacon, may change the floor, and in non-trilateration apps places the user at that
     * beacon's input.
     */
    protected void evaluateBeacons(Set<ProximiioBeacon> beacons, boolean halfScan) {
        beaconsAvailable = !beacons.isEmpty() || (beaconsAvailable && halfScan);
        if (currentApplication != null && !beacons.isEmpty() && (!halfScan || beacons.size() >= lastBeaconCount)) {
            ProximiioBeacon previousBeacon = this.lastBeacon;
            if (!halfScan) {
                for (ProximiioBeacon beacon : beacons) {
                    // The current nearest beacon carries over between scans. A challenger replaces
                    // it only when its distance times 1.4 is below the current one. For example,
                    // against 5 m, 3.5 wins (4.9) and 3.6 does not (5.04). A beacon with no input
                    // is replaced by any beacon.
                    if (lastBeacon == null || lastBeacon.getInput() == null || ((beacon.getAccuracy() * NEAREST_BEACON_CHALLENGER_ACCURACY_MULTIPLIER)< lastBeacon.getAccuracy())) {
                        lastBeacon = beacon;
                    }
                }
                lastBeaconCount = beacons.size();

                ProximiioInput input = lastBeacon.getInput();

                // The floor is checked only when the nearest beacon changed and has an input.
                if (input != null && previousBeacon != lastBeacon) {
                    checkCurrentFloor();
                }

                if (!currentApplication.isBluetoothTrilateration() && input != null) {
                    positionUpdate(input.getLat(), input.getLon(), lastBeacon.getAccuracy(), input, ProximiioNetwork.GeofenceEventType.BEACON, false);
                }
            }

            //TRILATERATION
            if (lastBeacon != null && lastBeacon.getInput() != null && currentApplication.isBluetoothTrilateration()) {
                double lat = 0;
                double lon = 0;
                ArrayList<double[]> points = new ArrayList<>();
                ProximiioNetworkObject department = lastBeacon.getInput().getParent();
                Set<ProximiioBeacon> filteredBeacons = null;
                if (department != null) {
                    filteredBeacons = new HashSet<>(beacons.size());
                    if (((ProximiioDepartment) department).isExclusiveTrilateration()) {
                        for (ProximiioBeacon beacon : beacons) {
                            ProximiioInput input = beacon.getInput();
                            if (input != null && input.getParent() == department) {
                                filteredBeacons.add(beacon);
                            }
                        }
                    } else {
                        for (ProximiioBeacon beacon : beacons) {
                            ProximiioInput input = beacon.getInput();
                            if (input != null && input.getParents(2)[1] == department.getParent()) {
                                filteredBeacons.add(beacon);
                            }
                        }
                    }
                } else {
                    filteredBeacons = beacons;
                }
                // The inner loop stops once j passes i, so each unordered pair of beacons is
                // visited once and no beacon is paired with itself. For example, with three
                // beacons the pairs are (1,0), (2,0) and (2,1).
                int i = 0;
                for (ProximiioBeacon beaconA : filteredBeacons) {
                    int j = 0;
                    for (ProximiioBeacon beaconB : filteredBeacons) {
                        j++;
                        if (j > i) {
                            break;
                        }
                        ProximiioInput inputA = beaconA.getInput();
                        ProximiioInput inputB = beaconB.getInput();
                        if (inputA != null && inputB != null) {
                            double lonA = inputA.getLon();
                            double latA = inputA.getLat();
                            double distanceA = beaconA.getAccuracy();
                            double lonB = inputB.getLon();
                            double latB = inputB.getLat();
                            double distanceB = beaconB.getAccuracy();
                            //trilateration
                            double ratio = distanceA / (distanceA + distanceB);
                            float[] results = new float[3];
                            Location.distanceBetween(latA, lonA, latB, lonB, results);
                            double distance = results[0] * ratio;
                            double heading = Math.toRadians((results[1] + results[2]) / 2);
                            double newLat = latA + ((distance * Math.cos(heading)) / 111111);
                            double newLon = lonA + ((distance * Math.sin(heading)) / (111111 * Math.cos(Math.toRadians(latA))));
                            double smallestDistance = Math.min(distanceA, distanceB);
                            double weight = 1 / smallestDistance;
                            points.add(new double[] {newLat, newLon, weight});
                        }
                    }
                    i++;
                }

                // A single beacon produces no pairs, so its own input position is added with
                // weight 1/accuracy.
                if (filteredBeacons.size() == 1) {
                    ProximiioBeacon beacon = filteredBeacons.iterator().next();
                    if (beacon.getInput() != null) {
                        points.add(new double[] {beacon.getInput().getLat(), beacon.getInput().getLon(), 1/beacon.getAccuracy()});
                    }
                }

                // The last IndoorAtlas fix joins as a point with weight 2.0/4 = 0.5 when one
                // exists.
                if (currentApplication != null && currentApplication.isIndoorAtlas() && (lastIndoorAtlasLat != 0 || lastIndoorAtlasLon != 0)) {
                    points.add(new double[] {lastIndoorAtlasLat, lastIndoorAtlasLon, DEFAULT_INDOORATLAS_ACCURACY / 4});
                }

                // The result is the weight-normalised mean. For example, points with weights 0.5
                // and 0.25 count two thirds and one third.
                if (!points.isEmpty()) {
                    double totalWeight = 0;
                    for (double[] point : points) {
                        totalWeight += point[2];
                    }
                    for (double[] point : points) {
                        double normalizedWeight = point[2] / totalWeight;
                        lat += point[0] * normalizedWeight;
                        lon += point[1] * normalizedWeight;
                    }

                    // The accuracy is that of the nearest beacon times 1.1. A lone beacon with no
                    // other point is reported as BEACON, and anything else as TRILATERATED.
                    positionUpdate(lat, lon, lastBeacon.getAccuracy() * TRILATERATION_ACCURACY_MULTIPLIER, lastBeacon.getInput(),
                            ((filteredBeacons.size() == 1 && points.size() == 1) ? ProximiioNetwork.GeofenceEventType.BEACON : ProximiioNetwork.GeofenceEventType.TRILATERATED), halfScan);
                }
            }
        }
    }

    private void checkCurrentFloor() {
        // Requires lastBeacon to be non-null.
        ProximiioInput input = lastBeacon.getInput();
        if (input != null) {
            checkCurrentFloor(input, input.getLat(), input.getLon(), lastBeacon.getAccuracy(), ProximiioNetwork.GeofenceEventType.BEACON);
        }
    }

    private void checkCurrentFloor(ProximiioInput input, double lat, double lon, double accuracy, ProximiioNetwork.GeofenceEventType type) {
        if (input != null) {
            // getParents(2)[1] is the input's grandparent, which is the floor above its
            // department.
            ProximiioFloor floor = (ProximiioFloor) input.getParents(2)[1];
            if (!(currentFloor == floor)) {
                changeFloor(floor, lat, lon, accuracy, input, type);
            }
        }
    }

    /**
     * Forgets the nearest beacon only when that is the beacon lost, so the next scan chooses
     * freely.
     */
    protected void lostBeacon(ProximiioBeacon lostBeacon) {
        if (lostBeacon == lastBeacon) {
            clearLastBeacon();
        }
    }

    protected void clearLastBeacon() {
        lastBeacon = null;
        lastBeaconLat = 0;
        lastBeaconLon = 0;
        lastBeaconCount = 0;
    }

    /**
     * forced reapplies the same application after its settings change. In order, it handles the
     * first network load, the native location mode, the beacon scan, IndoorAtlas, Firebase sync
     * and the permission refresh, and then tells the client. Passing null tears down native
     * location, beacon scan and IndoorAtlas, and sends no ACTIVATED_APPLICATION.
     */
    private void setCurrentApplication(@Nullable ProximiioApplication application, boolean forced) {
        if (application != currentApplication || forced) {
            currentApplication = application;
            if (application != null) {
                // A remote-mode first app waits for its first native fix and loads around that
                // point. Other apps load at once.
                if (!firstApplication) {
                    firstApplication = true;
                    if (application.isRemoteMode()) {
                        tempLocationing = true;
                    } else {
                        proximiioNetwork.load();
                    }
                }
                if (application.isNativePositioning() || application.isRemoteMode()) {
                    // Beacon apps start with native positioning paused for half the activation
                    // time. Apps without beacons start native positioning now. Either way, an
                    // already running setup is refreshed for the new settings.
                    if (application.isEddystones() || application.isIBeacons()) {
                        boolean alreadyIgnoring = tempNativePermissions != null;
                        setNativeIgnore(application.getNativeActivationTime() / 2);
                        if (alreadyIgnoring) {
                            ProximiioLocation.appRefresh(this, null, proximiioLocationPermissions);
                        }
                    } else {
                        boolean alreadyActivated = proximiioLocation != null;
                        setNativeIgnore(0);
                        if (alreadyActivated){
                            ProximiioLocation.appRefresh(this, proximiioLocation, proximiioLocationPermissions);
                        }
                    }
                }
            }

            if (application == null || (!application.isNativePositioning() && !application.isRemoteMode())) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
            }

            if (application != null && (application.isEddystones() || application.isIBeacons())) {
                if (proximiioBeaconScan == null) {
                    createBeaconScan();
                } else {
                    proximiioBeaconScan.setApplication();
                }
            } else {
                if (proximiioBeaconScan != null) {
                    destroyBeaconScan();
                }
            }

            if (application != null && application.isIndoorAtlas()) {
                if (application.getIndoorAtlasApiKey() != null && application.getIndoorAtlasApiKeySecret() != null) {
                    // IndoorAtlas is recreated only when there is none, or when the key or secret
                    // differs from the running one.
                    if ((proximiioIndoorAtlas != null && (!application.getIndoorAtlasApiKey().equals(proximiioIndoorAtlas.getApiKey()) ||
                            !application.getIndoorAtlasApiKeySecret().equals(proximiioIndoorAtlas.getApiSecret()))) ||
                            proximiioIndoorAtlas == null) {
                        if (proximiioIndoorAtlas != null) {
                            proximiioIndoorAtlas.destroy();
                        }
                        proximiioIndoorAtlas = new ProximiioIndoorAtlas(context, application.getIndoorAtlasApiKey(), application.getIndoorAtlasApiKeySecret(), this);
                        if (currentFloor != null) {
                            updateIndoorAtlas();
                        }
                    }
                } else {
                    destroyIndoorAtlas();
                    Log.w(TAG, "App is trying to turn IndoorAtlas on, but has api key and/or secret null!");
                }
            } else {
                destroyIndoorAtlas();
            }

            // Firebase and the network interval are set up only after a confirmed network login.
            // Otherwise loginSucceeded does it later.
            if (loggedIn) {
                syncNetworkInterval();
            }

            proximiioLocationPermissions.applicationLoaded();

            if (application != null) {
                sendMessage(Proximiio.ACTIVATED_APPLICATION, application);
            }
        }
    }

    private void setCurrentApplication(@Nullable ProximiioApplication application) {
        setCurrentApplication(application, false);
    }

    /**
     * The new application is selected when nothing is stored or current, so the first to arrive
     * wins. It is also selected when its ID matches the stored selection.
     */
    protected void addApplication(ProximiioApplication application) {
        applications.add(application);
        sendMessage(Proximiio.ADDED_APPLICATION, application);
        String id = ProximiioStorage.getApp(context);
        if (id == null && currentApplication == null) {
            setCurrentApplication(application);
        } else if (id != null && application.getID().equals(id)) {
            setCurrentApplication(application);
        }
    }

    protected void updateApplication(ProximiioApplication application) {
        ProximiioApplication changed = null;
        for (ProximiioApplication existing : applications) {
            if (existing.getID().equals(application.getID())) {
                changed = existing;
                // Switching trilateration mode on the current app resets the nearest beacon, so
                // that the next scan chooses from scratch.
                boolean wasTrilateration = existing.isBluetoothTrilateration();
                existing.update(application);
                if (currentApplication == existing && wasTrilateration != existing.isBluetoothTrilateration()) {
                    lastBeacon = null;
                }
                if (currentApplication == existing) {
                    setCurrentApplication(existing, true);
                }
                break;
            }
        }
        if (changed != null) {
            sendMessage(Proximiio.UPDATED_APPLICATION, changed);
        } else {
            // An unknown ID is added as a new application, which may select it.
            Log.w(TAG, "Received ProximiioApplication update but no corresponding ID was found! Adding instead.");
            addApplication(application);
        }
    }

    /**
     * Deleting the current application falls back to the first remaining one, or to none.
     */
    protected void deleteApplication(String applicationID) {
        for (int i = 0; i < applications.size(); i++) {
            ProximiioApplication application = applications.get(i);
            if (application.getID().equals(applicationID)) {
                applications.remove(i);
                if (currentApplication == application) {
                    if (applications.isEmpty()) {
                        setCurrentApplication(null);
                    } else {
                        setCurrentApplication(applications.get(0));
                    }
                }
                sendMessage(Proximiio.REMOVED_APPLICATION, application);
                break;
            }
        }
    }

    protected void applicationsLoaded() {
        // When a stored selection never arrived, the first application is chosen instead. With no
        // stored selection, addApplication has already picked the first.
        if (ProximiioStorage.getApp(context) != null && currentApplication == null && !applications.isEmpty()) {
            Log.w(TAG, "Selected application not found, selecting the first application");
            setCurrentApplication(applications.get(0));
        }
        initStatus = InitStatus.APPLICATIONS;
    }

    /**
     * These callbacks set the matching stage, so initStatus reflects the last one called.
     */
    protected void placesLoaded() {
        initStatus = InitStatus.PLACES;
    }

    protected void floorsLoaded() {
        initStatus = InitStatus.FLOORS;
    }

    protected void departmentsLoaded() {
        initStatus = InitStatus.DEPARTMENTS;
    }

    protected void inputsLoaded() {
        initStatus = InitStatus.INPUTS;
    }

    protected void geofencesLoaded() {
        initStatus = InitStatus.GEOFENCES;
    }

    /**
     * Finds the object of that type by ID and updates it in place, relinking it when its parent ID
     * changed. Names of all descendants are rebuilt because ancestor names may have changed. An
     * unknown ID is handled by addNetworkObject instead, so the method works as an upsert.
     */
    protected void updateNetworkObject(ProximiioNetworkObject object) {
        ProximiioNetworkObject changed = null;
        ArrayList<ProximiioNetworkObject> networkObjects = networkMap.get(object.getType());
        for (ProximiioNetworkObject networkObject : networkObjects) {
            if (networkObject.getID().equals(object.getID())) {
                changed = networkObject;
                boolean parentChanged = networkObject.update(object);
                if (parentChanged) {
                    setParent(networkObject);
                }
                ArrayList<ProximiioNetworkObject> descendants = networkObject.getAllChildren();
                if (!descendants.isEmpty()) {
                    for (ProximiioNetworkObject child : descendants) {
                        setDescription(child);
                    }
                }
                switch (networkObject.getType()) {
                    case FLOORS:
                        // Only the current floor's update reaches IndoorAtlas and CHANGED_FLOOR.
                        if (currentFloor == networkObject) {
                            updateIndoorAtlas();
                            sendMessage(Proximiio.CHANGED_FLOOR, currentFloor);
                        }
                        break;
                    case INPUTS:
                        ProximiioInput input = (ProximiioInput) networkObject;
                        ProximiioBeaconFilter filter = input.getFilter();
                        if (filter != null) {
                            if (!filters.contains(input)) {
                                filters.add(input);
                            }
                            boolean changedFilter = false;
                            if (proximiioBeaconScan != null) {
                                changedFilter = proximiioBeaconScan.inputChanged(input);
                            }
                            // If the scan did not pick up the change, the input moved to a new
                            // parent and its filter equals the nearest beacon, then the floor is
                            // rechecked.
                            if (!changedFilter && parentChanged && lastBeacon != null && filter.equals(lastBeacon)) {
                                checkCurrentFloor();
                            }
                            if (nativeUpdated) {
                                checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                            }
                        } else if (filters.remove(input) && proximiioBeaconScan != null) {
                            proximiioBeaconScan.inputRemoved(input);
                        }
                        break;
                    case GEOFENCES:
                        geofencesUpdated = true;
                        break;
                }
                break;
            }
        }
        if (changed != null) {
            dataChanged(object.getType(), ProximiioFirebase.EventAction.UPDATE, changed);
        } else {
            addNetworkObject(object);
        }
    }

    /**
     * Returns the removed object, or null for an unknown ID. Links are cut first. A deleted input
     * leaves the beacon filters, and a deleted geofence that was entered exits with the DELETED
     * type. No REMOVED message is sent here.
     */
    protected ProximiioNetworkObject deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        ArrayList<ProximiioNetworkObject> networkObjects = networkMap.get(type);
        for (int i = 0; i < networkObjects.size(); i++) {
            ProximiioNetworkObject object = networkObjects.get(i);
            if (object.getID().equals(id)) {
                deleteNetworkObject(object);
                switch (type) {
                    case INPUTS:
                        ProximiioInput input = (ProximiioInput) object;
                        if (input.getFilter() != null) {
                            if (proximiioBeaconScan != null) {
                                proximiioBeaconScan.inputRemoved(input);
                            }
                            filters.remove(input);
                            if (nativeUpdated) {
                                checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                            }
                        }
                        break;
                    case GEOFENCES:
                        ProximiioGeofence geofence = (ProximiioGeofence) object;
                        if (geofence.isEntered()) {
                            Long dwellTime = proximiioNetwork.geofenceEvent(lastLat, lastLon, lastAccuracy, geofence, null, ProximiioNetwork.GeofenceEvent.EXIT, ProximiioNetwork.GeofenceEventType.DELETED);
                            sendMessage(Proximiio.GEOFENCE_EXIT, new Object[]{geofence, dwellTime});
                            geofencesEntered.remove(geofence);
                        }
                        break;
                }
                networkObjects.remove(i);
                return object;
            }
        }
        return null;
    }

    /**
     * Detaches the object from its parent and its children. Children stay in their own lists with
     * no parent. The loop runs backwards because removeChild shrinks the list being read.
     */
    private void deleteNetworkObject(ProximiioNetworkObject deletee) {
        ProximiioNetworkObject parent = deletee.getParent();
        if (parent != null) {
            parent.removeChild(deletee);
            deletee.setParent(null);
        }
        for (int i = deletee.getChildren().size() - 1; i >= 0; i--) {
            ProximiioNetworkObject child = deletee.getChildren().get(i);
            child.setParent(null);
            deletee.removeChild(child);
        }
    }

    /**
     * Adds the object, links it to its parent if that is already loaded, and adopts waiting
     * children of its child types whose parent ID matches it. Loading order therefore does not
     * matter. An input with a filter joins the scan. A geofence already marked entered joins
     * geofencesEntered.
     */
    protected void addNetworkObject(ProximiioNetworkObject object) {
        ProximiioNetworkObject.ObjectType type = object.getType();
        networkMap.get(type).add(object);
        setParent(object);
        for (ProximiioNetworkObject.ObjectType childType : children.get(type)) {
            for (ProximiioNetworkObject networkObject : networkMap.get(childType)) {
                String parentID = networkObject.getParentID();
                if (parentID != null && networkObject.getParent() == null) {
                    if (parentID.equals(object.getID())) {
                        setParentChild(object, networkObject);
                    }
                }
            }
        }
        switch (type) {
            case INPUTS:
                ProximiioInput input = (ProximiioInput) object;
                if (input.getFilter() != null) {
                    filters.add(input);
                    if (proximiioBeaconScan != null) {
                        proximiioBeaconScan.inputAdded(input);
                    }
                    if (nativeUpdated) {
                        checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                    }
                }
                break;
            case GEOFENCES:
                geofencesUpdated = true;
                ProximiioGeofence geofence = (ProximiioGeofence) object;
                if (geofence.isEntered()) {
                    geofencesEntered.add(geofence);
                }
                break;
        }
        dataChanged(type, ProximiioFirebase.EventAction.CREATE, object);
    }

    private void setParent(ProximiioNetworkObject networkObject) {
        String parentID;
        ProximiioNetworkObject.ObjectType parentType;
        // Looks up the parent only when the object has a parent ID and its type has a parent type.
        // With no matching parent it stays unlinked until addNetworkObject adopts it.
        if ((parentID = networkObject.getParentID()) != null && (parentType = parents.get(networkObject.getType())) != null) {
            ArrayList<ProximiioNetworkObject> candidates = networkMap.get(parentType);
            for (ProximiioNetworkObject parent : candidates) {
                if (parentID.equals(parent.getID())) {
                    setParentChild(parent, networkObject);
                    return;
                }
            }
        }
    }

    /**
     * The description is built after linking, since it reads the new chain of ancestors.
     */
    private void setParentChild(ProximiioNetworkObject parent, ProximiioNetworkObject child) {
        child.setParent(parent);
        parent.addChild(child);
        setDescription(child);
    }

    /**
     * Set in onCreate from the depth of the hierarchy and read by setDescription.
     */
    public static int MAX_PARENTS;

    /**
     * Joins ancestor names, nearest first, with ", " and stops at the first missing one. For
     * example, an input under department "D", floor "F" and place "P" gets "D, F, P".
     */
    private void setDescription(ProximiioNetworkObject child) {
        StringBuilder description = new StringBuilder();
        for (ProximiioNetworkObject parent : child.getParents(MAX_PARENTS)) {
            if (parent != null) {
                if (description.length() != 0) {
                    description.append(", ");
                }
                description.append(parent.getName());
            } else {
                break;
            }
        }
        child.setExtraDescription(description.toString());
    }

    /**
     * Maps each type and action pair to its client message code. Combinations with no case send
     * nothing.
     */
    protected void dataChanged(ProximiioNetworkObject.ObjectType type, ProximiioFirebase.EventAction eventAction, ProximiioNetworkObject object) {
        switch (type) {
            case PLACES:
                switch (eventAction) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_PLACE, object);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_PLACE, object);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_PLACE, object);
                        break;
                }
                break;
            case FLOORS:
                switch (eventAction) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_FLOOR, object);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_FLOOR, object);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_FLOOR, object);
                        break;
                }
                break;
            case DEPARTMENTS:
                switch (eventAction) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_DEPARTMENT, object);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_DEPARTMENT, object);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_DEPARTMENT, object);
                        break;
                }
                break;
            case INPUTS:
                switch (eventAction) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_INPUT, object);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_INPUT, object);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_INPUT, object);
                        break;
                }
                break;
            case GEOFENCES:
                switch (eventAction) {
                    case CREATE:
                        sendMessage(Proximiio.ADDED_GEOFENCE, object);
                        break;
                    case UPDATE:
                        sendMessage(Proximiio.UPDATED_GEOFENCE, object);
                        break;
                    case DELETE:
                        sendMessage(Proximiio.REMOVED_GEOFENCE, object);
                        break;
                }
                break;
        }
    }

    private void updateIndoorAtlas() {
        // IndoorAtlas runs only for an app with IndoorAtlas on, a key and secret, and a current
        // floor with an IndoorAtlas plan. It is then created if missing and pointed at that plan,
        // and otherwise destroyed.
        if (currentApplication != null && currentApplication.isIndoorAtlas() &&
                currentApplication.getIndoorAtlasApiKey() != null &&
                currentApplication.getIndoorAtlasApiKeySecret() != null &&
                currentFloor != null) {
            String indooratlasID = currentFloor.getIndoorAtlasFloorPlanID();
            if (indooratlasID != null) {
                if (proximiioIndoorAtlas == null) {
                    proximiioIndoorAtlas = new ProximiioIndoorAtlas(context, currentApplication.getIndoorAtlasApiKey(), currentApplication.getIndoorAtlasApiKeySecret(), this);
                }
                proximiioIndoorAtlas.setFloorPlanID(indooratlasID);
            } else {
                destroyIndoorAtlas();
            }
        } else {
            destroyIndoorAtlas();
        }
    }

    private void destroyFirebase() {
        if (proximiioFirebase != null) {
            proximiioFirebase.destroy();
            proximiioFirebase = null;
        }
    }

    /**
     * Also forgets the last IndoorAtlas fix, so that trilateration stops adding it as a point.
     */
    private void destroyIndoorAtlas() {
        if (proximiioIndoorAtlas != null) {
            proximiioIndoorAtlas.destroy();
            proximiioIndoorAtlas = null;
            lastIndoorAtlasLat = 0;
            lastIndoorAtlasLon = 0;
        }
    }

    /**
     * Also clears the nearest-beacon state, so that a new scan starts fresh.
     */
    private void destroyBeaconScan() {
        if (proximiioBeaconScan != null) {
            proximiioBeaconScan.destroy();
            proximiioBeaconScan = null;
            clearLastBeacon();
        }
    }

    /**
     * Does nothing if a scan exists. The scan receives the current database, which may be null
     * before login.
     */
    private void createBeaconScan() {
        if (proximiioBeaconScan == null) {
            proximiioBeaconScan = new ProximiioBeaconScan(this, context, proximiioNetwork, proximiioLocationPermissions, proximiioDatabase);
        }
    }

    /**
     * With disconnecting, every entered geofence exits. Otherwise only those that atFloor does not
     * place on currentFloor exit (one without a floor is on every floor). Callers must not pass
     * geofencesEntered itself, since it is modified in the loop.
     */
    private void lostGeofences(double lat, double lon, double accuracy, @Nullable ProximiioInput input, ProximiioNetwork.GeofenceEventType type, ArrayList<? extends ProximiioNetworkObject> geofences, boolean disconnecting) {
        for (ProximiioNetworkObject networkObject : geofences) {
            ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
            if (geofence.isEntered() && (disconnecting || !geofence.atFloor(currentFloor))) {
                Long dwellTime = proximiioNetwork.geofenceEvent(lat, lon, accuracy, geofence, input, ProximiioNetwork.GeofenceEvent.EXIT, type);
                sendMessage(Proximiio.GEOFENCE_EXIT, new Object[]{geofence, dwellTime});
                geofence.setEntered(false, proximiioDatabase);
                geofencesEntered.remove(geofence);
            }
        }
    }

    /**
     * Stores the timestamp, which initFirebase passes to each new Firebase connection.
     */
    protected void setDatabaseEventTimestamp(String timestamp) {
        ProximiioStorage.setDatabaseEventTimestamp(timestamp, context);
    }

}
