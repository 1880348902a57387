/*
 * Coordinates the Google Play services connection, the fine-location permission, the location
 * settings check and activity recognition for every registered LocationCallback. The constructor
 * connects the client; onConnected checks the permission, and once both permission and a loaded
 * application are present, init is set and handleLocationRequests checks one settings request
 * built from all callbacks. On success every callback gets locationRequestSuccess; otherwise a
 * settings prompt may be opened and callbacks whose needs are already usable still get success.
 * Each prompt goes out as a service message and raises an in-progress counter, lowered by the
 * matching result method or cleared after one minute, so at most one prompt of each kind is open
 * at a time. Activity update requests are queued per service class until they are accepted.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ProximiioLocationPermissions implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ProximiioLocationPerms";
    /**
     * Callbacks in registration order; adding the same callback twice keeps two entries.
     */
    private ArrayList<LocationCallback> locationCallbacks;
    private GoogleApiClient apiClient;
    private ProximiioService service;

    /**
     * These remember the last unresolved problem of each kind so requestedProximiio can show its
     * prompt again; permissionResolve stays true until the permission is granted.
     */
    private Status activityUpdateResolve;
    private LocationSettingsResult locationResolve;
    private boolean permissionResolve;
    private ConnectionResult errorResolve;
    private ConnectionResult serviceResolve;

    /**
     * Service class to interval in milliseconds for activity update requests not yet accepted; a
     * second put for the same class replaces the interval.
     */
    private HashMap<Class, Long> activityUpdateQueue;

    private Context context;
    private BroadcastReceiver providerReceiver;

    /**
     * A value above zero means that prompt counts as open: resolve methods set it to 1 only when
     * it is at most zero, result methods decrement it, and the timeout runnables force it back to
     * 0.
     */
    private int locationResolveInProgress;
    private int activityUpdateResolveInProgress;
    private int permissionResolveInProgress;
    private int serviceResolveInProgress;

    /**
     * 60000 ms, after which an unanswered prompt no longer blocks a new one.
     */
    private static final int UI_TIMEOUT = 1000 * 60;

    /**
     * Created in the constructor, so the timeout and retry runnables run on the constructing
     * thread's looper.
     */
    private Handler handler;
    private Runnable locationResolveCheck;
    private Runnable activityUpdateResolveCheck;
    private Runnable permissionResolveCheck;
    private Runnable serviceResolveCheck;

    /**
     * init becomes true only once both permissionGranted and applicationLoaded are true. Until then
     * handleLocationRequests does nothing.
     */
    private boolean init = false;
    private boolean permissionGranted = false;
    private boolean applicationLoaded = false;

    protected ProximiioLocationPermissions(Context context, ProximiioService service) {
        this.context = context;
        this.service = service;

        locationCallbacks = new ArrayList<>();
        activityUpdateQueue = new HashMap<>();
        handler = new Handler();

        // Timeout resets, so a prompt whose result never comes back does not block new prompts
        // forever.
        locationResolveCheck = new Runnable() {
            @Override
            public void run() {
                locationResolveInProgress = 0;
            }
        };
        activityUpdateResolveCheck = new Runnable() {
            @Override
            public void run() {
                activityUpdateResolveInProgress = 0;
            }
        };
        permissionResolveCheck = new Runnable() {
            @Override
            public void run() {
                permissionResolveInProgress = 0;
            }
        };
        serviceResolveCheck = new Runnable() {
            @Override
            public void run() {
                serviceResolveInProgress = 0;
            }
        };

        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // A provider was switched on outside any prompt. Raising the counter keeps the
                // check below from opening a settings prompt, and its result callback lowers the
                // counter again. Before init there is no check, so nothing is done.
                if(init && (gps_enabled || network_enabled)){
                    // Manual check
                    locationResolveInProgress++;
                    handleLocationRequests(true);
                }
            }
        };
        // Stays registered until destroy unregisters it.
        context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // The connection is asynchronous; onConnected or onConnectionFailed follows.
        apiClient.connect();
    }

    /**
     * Once permission is granted, adding any callback rechecks settings for all callbacks, not
     * just the new one; before init that check returns at once.
     */
    protected void addCallback(LocationCallback callback) {
        locationCallbacks.add(callback);
        if (permissionGranted) {
            handleLocationRequests();
        }
    }

    protected void removeCallback(LocationCallback callback) {
        // Removes only the first matching entry.
        locationCallbacks.remove(callback);
    }

    /**
     * Retries every queued request; accepted ones take themselves out of the queue in their result
     * callback.
     */
    private void startActivityUpdates() {
        for (Map.Entry<Class, Long> serviceEntry : activityUpdateQueue.entrySet()) {
            startActivityUpdates(serviceEntry.getValue(), serviceEntry.getKey());
        }
    }

    /**
     * Without permission the request is only queued. With it, success clears the stored activity
     * prompt and dequeues the class, while failure keeps it queued and opens a prompt when the
     * status carries a resolution.
     */
    protected void startActivityUpdates(final long millis, final Class serviceClass) {
        if (permissionGranted) {
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, millis, getPendingIntent(serviceClass)
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        activityUpdateResolve = null;
                        activityUpdateQueue.remove(serviceClass);
                    } else {
                        if (status.hasResolution()) {
                            resolveActivityUpdates(status);
                        }
                        activityUpdateQueue.put(serviceClass, millis);
                    }
                }
            });
        } else {
            activityUpdateQueue.put(serviceClass, millis);
        }
    }

    /**
     * The class leaves the queue in every case, but the API removal is only issued when permission
     * is granted.
     */
    protected void stopActivityUpdates(Class serviceClass) {
        if (permissionGranted) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, getPendingIntent(serviceClass));
        }
        activityUpdateQueue.remove(serviceClass);
    }

    /**
     * Re-drives pending work: with nothing pending it runs a settings check, otherwise it resends
     * each stored prompt, subject to its in-progress counter.
     */
    protected void requestedProximiio() {
        if (permissionGranted && !permissionResolve && serviceResolve == null && errorResolve == null) {
            handleLocationRequests();
        }
        if (permissionResolve) {
            resolvePermissions();
        }
        if (serviceResolve != null) {
            resolveServices(serviceResolve);
        }
        if (errorResolve != null) {
            resolveError(errorResolve);
        }
        if (activityUpdateResolve != null) {
            resolveActivityUpdates(activityUpdateResolve);
        }
    }

    protected void handleLocationRequests() {
        handleLocationRequests(false);
    }

    @SuppressWarnings("all")
    private void handleLocationRequests(final boolean locationResolveUpdate) {
        if (!init) {
            return;
        }
        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder().setAlwaysShow(true);


        // setNeedBle exists from API 18; one callback needing Bluetooth is enough to require it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            for (LocationCallback callback : locationCallbacks) {
                if (callback.needsBluetooth()) {
                    locationSettingsRequestBuilder.setNeedBle(true);
                    break;
                }
            }
        }

        // Callbacks with a null request add nothing to the check.
        for (LocationCallback callback : locationCallbacks) {
            if (callback.getLocationRequest() != null)
                locationSettingsRequestBuilder.addLocationRequest(callback.getLocationRequest());
        }

        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequestBuilder.build());

        pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();

                switch (status.getStatusCode()) {
                    // SUCCESS notifies every callback and RESOLUTION_REQUIRED opens the settings
                    // prompt, unless one is counted as open; any other code only reaches the
                    // partial check below.
                    case LocationSettingsStatusCodes.SUCCESS:
                        locationResultOK();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        resolveLocation(locationSettingsResult);
                        break;
                }
                // Any failure, including one needing a prompt, still grants success to callbacks
                // whose needs are already usable.
                if (!status.isSuccess()) {
                    checkPartialLocationing(locationSettingsResult);
                }
                if (locationResolveUpdate) {
                    locationResolveInProgress--;
                }
            }
        });
        // Queued activity requests are retried on every check, without waiting for the settings
        // result.
        startActivityUpdates();
    }

    private void locationResultOK() {
        for (LocationCallback callback : locationCallbacks) {
            callback.locationRequestSuccess(apiClient);
        }
    }

    /**
     * With null states nobody is notified. A callback is skipped when it needs Bluetooth and BLE
     * is unusable, or has a request and location is unusable; e.g. a callback with a request and
     * no Bluetooth need is notified whenever location is usable, even if BLE is not.
     */
    private void checkPartialLocationing(LocationSettingsResult locationSettingsResult) {

        LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
        if (states != null) {
            for (LocationCallback callback : locationCallbacks) {
                LocationRequest locationRequest = callback.getLocationRequest();
                if ((callback.needsBluetooth() && !states.isBleUsable())|| (locationRequest != null && !states.isLocationUsable())) {
                    continue;
                }
                callback.locationRequestSuccess(apiClient);
            }
        }
    }

    protected void applicationLoaded() {
        applicationLoaded = true;

        initLocationRequests();
    }

    private void initLocationRequests() {
        // init is set at most once and is never cleared, so this first check runs only once; later
        // checks come from addCallback, requestedProximiio, appRefresh and the provider receiver.
        if (permissionGranted && applicationLoaded && !init) {
            init = true;
            handleLocationRequests();
        }
    }

    private void checkPermissions() {
        // Only fine location is checked; a missing grant opens the permission prompt instead of
        // setting permissionGranted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            resolvePermissions();
        } else {
            permissionGranted = true;
            initLocationRequests();
        }
    }

    protected void permissionResult(HashMap<String, Integer> permissions) {
        // Closes the open permission prompt and cancels its timeout before looking at the outcome.
        permissionResolveInProgress--;
        handler.removeCallbacks(permissionResolveCheck);

        // Granted only when the map is non-empty and its fine-location entry equals
        // PERMISSION_GRANTED. On denial permissionResolve stays true, so requestedProximiio asks
        // again.
        if (!permissions.isEmpty() && permissions.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.permissionResolve = false;
            permissionGranted = true;
            initLocationRequests();
        } else {
            Log.w(TAG, "Permission was denied!");
        }
    }

    protected void resolvePermissions() {
        // Sends the request only when no permission prompt is open, but always marks the
        // permission as still needed.
        if (permissionResolveInProgress <= 0) {
            permissionResolveInProgress = 1;
            handler.postDelayed(permissionResolveCheck, UI_TIMEOUT);
            service.sendMessage(Proximiio.REQUEST_LOCATION_PERMISSIONS, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }
        permissionResolve = true;
    }

    protected void playServiceResult(int code) {
        // Closes the Play services prompt; on RESULT_OK a reconnect follows, and onConnected then
        // clears the stored service problems.
        serviceResolveInProgress--;
        handler.removeCallbacks(serviceResolveCheck);
        if (code == Activity.RESULT_OK) {
            apiClient.connect();
        } else {
            Log.e(TAG, "Google Play Services were not resolved!");
        }
    }

    private void resolveServices(ConnectionResult connectionResult) {
        // resolveServices and resolveError share one counter and one timeout, so only one of the
        // two prompts can be open at a time.
        if (serviceResolveInProgress <= 0) {
            serviceResolveInProgress = 1;
            handler.postDelayed(serviceResolveCheck, UI_TIMEOUT);
            service.sendMessage(Proximiio.RESOLVE_PLAY_SERVICES, connectionResult);
        }
        serviceResolve = connectionResult;
    }

    private void resolveError(ConnectionResult connectionResult) {
        if (serviceResolveInProgress <= 0) {
            serviceResolveInProgress = 1;
            handler.postDelayed(serviceResolveCheck, UI_TIMEOUT);
            service.sendMessage(Proximiio.ERROR_DIALOG, connectionResult.getErrorCode());
        }
        errorResolve = connectionResult;
    }

    protected void locationResult(int code) {
        // On refusal, callbacks that the current states already satisfy still get success, using
        // the result stored when the prompt was opened.
        locationResolveInProgress--;
        handler.removeCallbacks(locationResolveCheck);
        if (code != Activity.RESULT_OK) {
            checkPartialLocationing(locationResolve);
            Log.w(TAG, "Locationing and/or Bluetooth denied!");
        }
    }

    private void resolveLocation(LocationSettingsResult locationSettingsResult) {
        if (locationResolveInProgress <= 0) {
            locationResolveInProgress = 1;
            handler.postDelayed(locationResolveCheck, UI_TIMEOUT);
            service.sendMessage(Proximiio.REQUEST_LOCATION, locationSettingsResult.getStatus());
        }
        locationResolve = locationSettingsResult;
    }

    private void resolveActivityUpdates(Status status) {
        // Same one-open-prompt rule as the other resolve methods, for activity recognition.
        if (activityUpdateResolveInProgress <= 0) {
            activityUpdateResolveInProgress = 1;
            handler.postDelayed(activityUpdateResolveCheck, UI_TIMEOUT);
            service.sendMessage(Proximiio.REQUEST_ACTIVITY_UPDATES, status);
        }
        activityUpdateResolve = status;
    }

    protected void activityUpdatesResult(int code) {
        activityUpdateResolveInProgress--;
        handler.removeCallbacks(activityUpdateResolveCheck);
        // Acceptance retries every queued activity request.
        if (code == Activity.RESULT_OK) {
            startActivityUpdates();
        } else {
            Log.w(TAG, "Activity Recognition Updates denied!");
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // A successful connection makes the stored Play services problems obsolete, and the
        // permission check follows.
        serviceResolve = null;
        errorResolve = null;
        checkPermissions();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Connection to Google Play Services suspended! (" + cause + ")");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Connection to Google Play Services failed with error: " + connectionResult.getErrorMessage() + " (" + connectionResult.getErrorCode() + ")");
        // After destroy no prompt is sent and nothing is retried.
        if (service == null) {
            return;
        }
        // A resolvable failure opens the resolution prompt. Otherwise only missing, outdated or
        // disabled services show an error dialog, updating services are retried after 30 s while
        // not destroyed, and any other code is only logged.
        if (connectionResult.hasResolution()) {
            resolveServices(connectionResult);
        } else {
            switch (connectionResult.getErrorCode()) {
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                    resolveError(connectionResult);
                    break;
                case ConnectionResult.SERVICE_UPDATING:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (service != null) {
                                apiClient.connect();
                            }
                        }
                    }, 30000);
            }
        }

    }

    /**
     * Implemented by each party needing location: its request joins the settings check, and
     * needsBluetooth adds a BLE requirement.
     */
    protected interface LocationCallback {
        @Nullable LocationRequest getLocationRequest();

        void locationRequestSuccess(@NonNull GoogleApiClient apiClient);

        boolean needsBluetooth();
    }

    @SuppressWarnings("all")
    protected void destroy() {
        context.unregisterReceiver(providerReceiver);
        handler.removeCallbacksAndMessages(null);
        apiClient.disconnect();
        this.service = null;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent for the same class,
     * so stopActivityUpdates removes exactly what startActivityUpdates requested.
     */
    private PendingIntent getPendingIntent(Class serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
