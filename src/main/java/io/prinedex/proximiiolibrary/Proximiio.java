/*
 * Client half of a pair that runs work in ProximiioService and delivers its results to app code
 * through Android Messenger objects. The constructor starts and binds the service. Every request
 * then goes through sendMessage, which queues it in messageList until the connection exists; on
 * connect, this instance registers itself with the service and the queue is flushed in order.
 * Replies come back to MessageHandler, which passes events to the registered listeners or, for UI
 * requests such as enabling Bluetooth, permissions and Play Services resolution, acts on the most
 * recently set Activity. The host must forward its activity and permission results to the two
 * on...Result methods so the answers reach the service. The add, edit and delete methods build
 * model objects after checking names and ids, and send them as requests.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class Proximiio {
    public static final String VERSION_2 = "2.4.3";
    private static final String TAG = "Proximiio";

    /**
     * Codes the service uses in its replies; each one that the handler knows is a case in
     * MessageHandler.handleMessage. Values with no case here, such as 8, 16 to 20 and 23, reach
     * the default branch and are passed to Handler's own handleMessage, which does nothing with
     * them.
     */
    protected final static int REQUEST_BLUETOOTH = 0;
    protected final static int TOAST = 1;
    protected final static int REQUEST_NETWORK = 2;
    protected final static int REQUEST_LOCATION_PERMISSIONS = 3;
    protected final static int RESOLVE_PLAY_SERVICES = 4;
    protected final static int ERROR_DIALOG = 5;
    protected final static int GEOFENCE_ENTER = 6;
    protected final static int GEOFENCE_EXIT = 7;

    protected final static int ERROR = 9;
    protected final static int LOGGED_IN = 10;
    protected final static int POSITION = 11;
    protected final static int FOUND_BEACON = 12;
    protected final static int LOST_BEACON = 13;
    protected final static int FOUND_REGISTERED_BEACON = 14;
    protected final static int LOST_REGISTERED_BEACON = 15;

    protected final static int PUSH = 21;
    protected final static int OUTPUT = 22;

    protected final static int REGISTRATION_OK = 24;
    protected final static int REGISTRATION_FAILED = 25;
    protected final static int REQUEST_LOCATION = 26;
    protected final static int CHANGED_FLOOR = 27;

    protected final static int ADD_PROXIMITY = 28;
    protected final static int UPDATE_PROXIMITY = 29;
    protected final static int REMOVE_PROXIMITY = 30;
    protected final static int ADDED_PLACE = 31;
    protected final static int UPDATED_PLACE = 32;
    protected final static int REMOVED_PLACE = 33;
    protected final static int ADDED_FLOOR = 34;
    protected final static int UPDATED_FLOOR = 35;
    protected final static int REMOVED_FLOOR = 36;
    protected final static int ADDED_DEPARTMENT = 37;
    protected final static int UPDATED_DEPARTMENT = 38;
    protected final static int REMOVED_DEPARTMENT = 39;
    protected final static int ADDED_INPUT = 40;
    protected final static int UPDATED_INPUT = 41;
    protected final static int REMOVED_INPUT = 42;
    protected final static int ADDED_GEOFENCE = 43;
    protected final static int UPDATED_GEOFENCE = 44;
    protected final static int REMOVED_GEOFENCE = 45;
    protected final static int ADDED_APPLICATION = 46;
    protected final static int UPDATED_APPLICATION = 47;
    protected final static int REMOVED_APPLICATION = 48;

    protected final static int ADD_LISTENER_RESPONSE = 49;

    protected final static int ITEMS_LOADED = 50;

    protected final static int ACTIVATED_APPLICATION = 51;

    protected final static int REQUEST_ACTIVITY_UPDATES = 52;


    /**
     * Request codes handed to startActivityForResult, startResolutionForResult and
     * requestPermissions. onActivityResult and onRequestPermissionsResult switch on these same
     * values to tell which service code to send, so the host activity must pass its results
     * through unchanged. Results carrying any other code are ignored.
     */
    private static final int PERMISSION_REQUEST = 111;
    private static final int PLAY_SERVICE_REQUEST = 112;
    private static final int LOCATION_REQUEST = 113;
    private static final int ACTIVITY_UPDATES_REQUEST = 114;
    private static final int BLUETOOTH_REQUEST = 115;

    /**
     * new Handler() with no Looper argument binds to the Looper of the thread that runs the
     * constructor. That thread must therefore have a Looper, and every listener callback in
     * MessageHandler runs on it.
     */
    private final Messenger replyMessenger = new Messenger(new MessageHandler(this));
    /**
     * A HashSet, so a listener is held once by equals and hashCode, and the order in which
     * listeners are called is not defined.
     */
    private HashSet<ProximiioListener> listeners = new HashSet<>();
    /**
     * Outgoing messages that could not be delivered yet, either because no connection exists or
     * because send threw. onServiceConnected drains it and destroy clears it.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    /**
     * Used as a stack. getActivity returns the last entry, so the activity added most recently
     * receives all UI work. ArrayList.remove drops only the first equal entry, so an activity
     * added twice must be removed twice.
     */
    private ArrayList<Activity> activities = new ArrayList<>();
    private ServiceConnection serviceConnection;
    private Messenger serviceMessenger;
    /**
     * True from a successful bindService until destroy unbinds. It keeps unbindService from being
     * called twice or without a binding.
     */
    private boolean bound;
    private Context context;

    /**
     * Runs on the Looper captured when replyMessenger was built and receives every reply the
     * service sends. Each case casts message.obj to the type the service puts there for that code.
     * A mismatch throws ClassCastException on that thread.
     */
    private static class MessageHandler extends Handler {
        /**
         * Only a weak reference is kept, so a pending message or the Messenger does not keep the
         * outer instance alive on its own.
         */
        private final WeakReference<Proximiio> proximiio;

        MessageHandler(Proximiio proximiio) {
            this.proximiio = new WeakReference<>(proximiio);
        }

        @Override
        public void handleMessage(final Message message) {
            // Resolved once per message. If the instance has already been collected, the message
            // is logged and handed to the base class instead.
            final Proximiio currentProximiio = proximiio.get();
            if (currentProximiio != null) {
                switch (message.what) {
                    case ERROR:
                        // The ERROR code reaches listeners only as loginFailed, with obj cast to
                        // ProximiioListener.LoginError.
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.loginFailed((ProximiioListener.LoginError) message.obj);
                        }
                        break;


                    case GEOFENCE_ENTER:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.geofenceEnter((ProximiioGeofence) message.obj);
                        }
                        break;

                    case GEOFENCE_EXIT:
                        // obj here is an Object[] of {geofence, Long dwell time}.
                        ProximiioGeofence trackingGeofence = (ProximiioGeofence) ((Object[]) message.obj)[0];

                        // Boxed Long taken from the second array slot and passed as given, so it
                        // can be null if the service sends none.
                        Long dwellTime = (Long) ((Object[]) message.obj)[1];

                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.geofenceExit(trackingGeofence, dwellTime);
                        }
                        break;

                    case POSITION:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            // obj is a double array with at least three elements. Elements 0, 1
                            // and 2 become the three position arguments in that order.
                            listener.position(((double[]) message.obj)[0], ((double[]) message.obj)[1], ((double[]) message.obj)[2]);
                        }
                        break;

                    case LOGGED_IN:
                        // obj must be a non-null Boolean here because it is unboxed into a
                        // primitive.
                        boolean online = (Boolean) message.obj;
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.loggedIn(online);
                        }
                        break;

                    // The four beacon codes share two listener methods. The boolean argument is
                    // false for FOUND_BEACON and LOST_BEACON and true for the REGISTERED variants.
                    case FOUND_BEACON:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.foundBeacon((ProximiioBeacon) message.obj, false);
                        }
                        break;

                    case LOST_BEACON:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.lostBeacon((ProximiioBeacon) message.obj, false);
                        }
                        break;

                    case FOUND_REGISTERED_BEACON:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.foundBeacon((ProximiioBeacon) message.obj, true);
                        }
                        break;

                    case LOST_REGISTERED_BEACON:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.lostBeacon((ProximiioBeacon) message.obj, true);
                        }
                        break;

                    // Each listener's push(title) is asked in turn. For every listener that
                    // returns false, and only while an activity is set, the title is shown both as
                    // a Snackbar and as a system notification. With three listeners returning
                    // false, that is three Snackbars and three notify calls.
                    case PUSH:
                        for (final ProximiioListener listener : currentProximiio.listeners) {
                            final String title = (String) message.obj;
                            if (!listener.push(title)) {
                                if (currentProximiio.getActivity() != null) {
                                    currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The Snackbar is anchored to the activity's root
                                                // content view, so it shows over whatever screen is
                                                // on top.
                                                Snackbar snackbar = Snackbar.make(
                                                        currentProximiio.getActivity().findViewById(android.R.id.content),
                                                        title,
                                                        Snackbar.LENGTH_LONG);

                                                View sbView = snackbar.getView();
                                                // The text view is looked up by the support design
                                                // library's resource id. If it is not found, the
                                                // Snackbar keeps its default text colour.
                                                TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                                                if (textView != null) {
                                                    textView.setTextColor(Color.WHITE);
                                                }


                                                snackbar.show();
                                            } catch (Exception e) {
                                                Log.e(TAG, "Exception at snackbar!");
                                                e.printStackTrace();
                                            }

                                            try {
                                                // Tapping the notification opens the same Activity
                                                // class as the current top activity. With
                                                // SINGLE_TOP, an instance already on top gets
                                                // onNewIntent rather than a new copy.
                                                Intent intent = new Intent(currentProximiio.getActivity(), currentProximiio.getActivity().getClass());
                                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                // Request code 0 with FLAG_CANCEL_CURRENT replaces
                                                // any earlier PendingIntent of the same shape, so
                                                // only the newest one stays valid.
                                                PendingIntent pendingIntent = PendingIntent.getActivity(currentProximiio.getActivity(), 0,
                                                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                NotificationManager notificationManager =
                                                        (NotificationManager) currentProximiio.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);


                                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(currentProximiio.getActivity())
                                                        .setContentIntent(pendingIntent)
                                                        .setSmallIcon(R.drawable.notification)
                                                        .setContentTitle(title);

                                                // setPriority only takes effect from JELLY_BEAN on,
                                                // so older releases skip the call.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                                                }

                                                Notification notification = notificationBuilder.build();
                                                // FLAG_AUTO_CANCEL removes the notification from the
                                                // shade once the user taps it.
                                                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                                                // Fixed id 1, so each push replaces the notification
                                                // already shown rather than adding another.
                                                notificationManager.notify(1, notification);
                                            } catch (Exception e) {
                                                Log.e(TAG, "Exception at push message!");
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        break;

                    case OUTPUT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            // Each listener is called twice with the same payload, once as the
                            // JSONObject and once as its toString() text.
                            listener.output((JSONObject) message.obj);
                            listener.output(((JSONObject) message.obj).toString());
                        }
                        break;

                    case REGISTRATION_OK:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.registered();
                        }
                        break;

                    case REGISTRATION_FAILED:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.registrationFailed((ProximiioListener.RegistrationError) message.obj);
                        }
                        break;

                    case CHANGED_FLOOR:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.changedFloor((ProximiioFloor) message.obj);
                        }
                        break;

                    case ADDED_PLACE:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.addedPlace((ProximiioPlace) message.obj);
                        }
                        break;

                    case ADDED_FLOOR:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.addedFloor((ProximiioFloor) message.obj);
                        }
                        break;

                    case ADDED_DEPARTMENT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.addedDepartment((ProximiioDepartment) message.obj);
                        }
                        break;

                    case ADDED_GEOFENCE:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.addedGeofence((ProximiioGeofence) message.obj);
                        }
                        break;

                    case ADDED_INPUT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.addedInput((ProximiioInput) message.obj);
                        }
                        break;

                    case ADDED_APPLICATION:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.addedApplication((ProximiioApplication) message.obj);
                        }
                        break;

                    case UPDATED_PLACE:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.updatedPlace((ProximiioPlace) message.obj);
                        }
                        break;

                    case UPDATED_FLOOR:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.updatedFloor((ProximiioFloor) message.obj);
                        }
                        break;

                    case UPDATED_DEPARTMENT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.updatedDepartment((ProximiioDepartment) message.obj);
                        }
                        break;

                    case UPDATED_GEOFENCE:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.updatedGeofence((ProximiioGeofence) message.obj);
                        }
                        break;

                    case UPDATED_INPUT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.updatedInput((ProximiioInput) message.obj);
                        }
                        break;

                    case UPDATED_APPLICATION:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.updatedApplication((ProximiioApplication) message.obj);
                        }
                        break;

                    case REMOVED_PLACE:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.removedPlace((ProximiioPlace) message.obj);
                        }
                        break;

                    case REMOVED_FLOOR:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.removedFloor((ProximiioFloor) message.obj);
                        }
                        break;

                    case REMOVED_DEPARTMENT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.removedDepartment((ProximiioDepartment) message.obj);
                        }
                        break;

                    case REMOVED_GEOFENCE:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.removedGeofence((ProximiioGeofence) message.obj);
                        }
                        break;

                    case REMOVED_INPUT:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.removedInput((ProximiioInput) message.obj);
                        }
                        break;

                    case REMOVED_APPLICATION:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.removedApplication((ProximiioApplication) message.obj);
                        }
                        break;

                    case ACTIVATED_APPLICATION:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.activatedApplication((ProximiioApplication) message.obj);
                        }
                        break;

                    case ADD_PROXIMITY:
                        ((ProximiioProximityRequest) ((Object[]) message.obj)[0]).getListener().added((ProximiioProximityEntry) ((Object[]) message.obj)[1]);
                        break;

                    case UPDATE_PROXIMITY:
                        ((ProximiioProximityRequest) ((Object[]) message.obj)[0]).getListener().changed((ProximiioProximityEntry) ((Object[]) message.obj)[1]);
                        break;

                    case REMOVE_PROXIMITY:
                        ((ProximiioProximityRequest) ((Object[]) message.obj)[0]).getListener().removed((ProximiioProximityEntry) ((Object[]) message.obj)[1]);
                        break;

                    case ITEMS_LOADED:
                        for (ProximiioListener listener : currentProximiio.listeners) {
                            listener.itemsLoaded();
                        }
                        break;

                    case ADD_LISTENER_RESPONSE:
                        // The service's answer to addListener is a snapshot in a 13-slot Object
                        // array. The slot order here must match the order the service fills them
                        // in.
                        ArrayList<ProximiioNetworkObject> places = (ArrayList<ProximiioNetworkObject>) ((Object[]) message.obj)[0];
                        ArrayList<ProximiioNetworkObject> floors = (ArrayList<ProximiioNetworkObject>) ((Object[]) message.obj)[1];
                        ArrayList<ProximiioNetworkObject> departments = (ArrayList<ProximiioNetworkObject>) ((Object[]) message.obj)[2];
                        ArrayList<ProximiioNetworkObject> inputs = (ArrayList<ProximiioNetworkObject>) ((Object[]) message.obj)[3];
                        ArrayList<ProximiioNetworkObject> geofences = (ArrayList<ProximiioNetworkObject>) ((Object[]) message.obj)[4];
                        ArrayList<ProximiioApplication> applications = (ArrayList<ProximiioApplication>) ((Object[]) message.obj)[5];

                        ProximiioGeofence[] trackingGeofences = (ProximiioGeofence[]) ((Object[]) message.obj)[6];

                        Boolean loggedIn = (Boolean) ((Object[]) message.obj)[7];
                        double[] lastPosition = (double[]) ((Object[]) message.obj)[8];
                        ProximiioFloor lastFloor = (ProximiioFloor) ((Object[]) message.obj)[9];
                        ProximiioApplication lastApplication = (ProximiioApplication) ((Object[]) message.obj)[10];
                        // Unboxed into a primitive, so this slot must be a non-null Boolean,
                        // unlike loggedIn above, which is checked for null.
                        boolean itemsLoaded = (Boolean) ((Object[]) message.obj)[11];
                        // The listener that asked, carried back in the last slot, since it is not
                        // yet in the listeners set.
                        ProximiioListener listener = (ProximiioListener) ((Object[]) message.obj)[12];

                        // Replay order: login state, applications and the active one, places,
                        // floors, departments, inputs, geofences, then itemsLoaded. After that
                        // come the geofences currently entered, the current floor and the last
                        // position. A new listener thus sees the same sequence as live events
                        // would give it.
                        if (loggedIn != null) {
                            listener.loggedIn(loggedIn);
                        }

                        if (applications != null) {
                            for (ProximiioApplication application : applications) {
                                listener.addedApplication(application);
                            }
                        }
                        if (lastApplication != null) {
                            listener.activatedApplication(lastApplication);
                        }

                        if (places != null) {
                            for (ProximiioNetworkObject place : places) {
                                listener.addedPlace((ProximiioPlace) place);
                            }
                        }

                        if (floors != null) {
                            for (ProximiioNetworkObject floor : floors) {
                                listener.addedFloor((ProximiioFloor) floor);
                            }
                        }

                        if (departments != null) {
                            for (ProximiioNetworkObject department : departments) {
                                listener.addedDepartment((ProximiioDepartment) department);
                            }
                        }

                        if (inputs != null) {
                            for (ProximiioNetworkObject input : inputs) {
                                listener.addedInput((ProximiioInput) input);
                            }
                        }

                        if (geofences != null) {
                            for (ProximiioNetworkObject geofence : geofences) {
                                listener.addedGeofence((ProximiioGeofence) geofence);
                            }
                        }

                        if (itemsLoaded) {
                            listener.itemsLoaded();
                        }

                        if (trackingGeofences != null) {
                            for (ProximiioGeofence geofence : trackingGeofences) {
                                listener.geofenceEnter(geofence);
                            }
                        }

                        if (lastFloor != null) {
                            listener.changedFloor(lastFloor);
                        }

                        if (lastPosition != null) {
                            // A position whose first two values are both exactly 0 is not
                            // replayed. For example, {0, 0, 5} is skipped but {0, 1, 5} is sent.
                            if (lastPosition[0] != 0 || lastPosition[1] != 0) {
                                listener.position(lastPosition[0], lastPosition[1], lastPosition[2]);
                            }
                        }

                        // Added only after the replay. Messages handled before this reply was
                        // processed did not reach this listener.
                        currentProximiio.listeners.add(listener);
                        break;

                    case REQUEST_BLUETOOTH:
                        if (currentProximiio.getActivity() != null) {
                            currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows the system dialog for turning Bluetooth on. The
                                    // outcome reaches the service only if the host forwards
                                    // onActivityResult, which maps BLUETOOTH_REQUEST to
                                    // BLUETOOTH_REQUEST_RESULT.
                                    currentProximiio.getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQUEST);
                                }
                            });
                        }
                        break;

                    case TOAST:
                        if (currentProximiio.getActivity() != null) {
                            currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // obj is the toast text, read inside the Runnable when it
                                    // runs.
                                    Toast.makeText(currentProximiio.getActivity(), (String) message.obj, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;

                    case REQUEST_NETWORK:
                        if (currentProximiio.getActivity() != null) {
                            currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(currentProximiio.getActivity(), "Connect to internet please!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        break;

                    case REQUEST_LOCATION_PERMISSIONS:
                        if (currentProximiio.getActivity() != null) {
                            currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // obj is the String array of permissions to ask for. The
                                    // answer comes back through onRequestPermissionsResult under
                                    // PERMISSION_REQUEST.
                                    ActivityCompat.requestPermissions(currentProximiio.getActivity(), (String[]) message.obj, PERMISSION_REQUEST);
                                }
                            });
                        }
                        break;

                    // PLAY_SERVICE_REQUEST is shared by the resolution and the error dialog. The
                    // result comes back through onActivityResult as PLAY_SERVICE_RESULT.
                    case RESOLVE_PLAY_SERVICES:
                        if (currentProximiio.getActivity() != null) {
                            currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // obj is the failing ConnectionResult from Play Services.
                                    // startResolutionForResult shows the system's fix-up flow.
                                    ConnectionResult result = (ConnectionResult) message.obj;

                                    try {
                                        result.startResolutionForResult(currentProximiio.getActivity(), PLAY_SERVICE_REQUEST);
                                    } catch (IntentSender.SendIntentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        break;

                    case ERROR_DIALOG:
                        if (currentProximiio.getActivity() != null) {
                            currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // obj is the boxed Play Services error code that picks the
                                    // dialog shown.
                                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(currentProximiio.getActivity(), (Integer) message.obj,
                                            PLAY_SERVICE_REQUEST);

                                    dialog.show();
                                }
                            });
                        }
                        break;

                    case REQUEST_LOCATION:
                        if (currentProximiio.getActivity() != null) {
                            // obj is the Status to resolve. A null Status only logs a warning, and
                            // with no activity set nothing happens at all.
                            final Status status = (Status) message.obj;
                            if (status != null) {
                                currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The user's choice returns through onActivityResult
                                            // as LOCATION_REQUEST and is forwarded as
                                            // LOCATION_RESULT with the result code.
                                            status.startResolutionForResult(currentProximiio.getActivity(), LOCATION_REQUEST);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.e(TAG, "SendIntentException!");
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                Log.w(TAG, "Unable to resolve Google Play Services!");
                            }
                        }
                        break;

                    case REQUEST_ACTIVITY_UPDATES:
                        if (currentProximiio.getActivity() != null) {
                            // Same pattern as REQUEST_LOCATION, but the result comes back under
                            // ACTIVITY_UPDATES_REQUEST.
                            final Status status = (Status) message.obj;
                            if (status != null) {
                                currentProximiio.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            status.startResolutionForResult(currentProximiio.getActivity(), ACTIVITY_UPDATES_REQUEST);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.e(TAG, "SendIntentException!");
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                Log.w(TAG, "Unable to resolve Activity Updates!");
                            }
                        }
                        break;

                    default:
                        super.handleMessage(message);
                }
            } else {
                // Reached only after the outer instance has been garbage collected while replies
                // were still arriving.
                Log.e(TAG, "No weak reference!");
                super.handleMessage(message);
            }
        }
    }


    /**
     * Must run on a thread with a Looper, because the field initializer creating replyMessenger
     * runs before this body. No request is delivered until onServiceConnected has run.
     */
    protected Proximiio(Context context) {
        this.serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Until this runs, serviceMessenger is null and every sendMessage call is queued in
                // messageList. Those queued messages are sent here in the order they were queued.
                serviceMessenger = new Messenger(service);

                // hand this client to the service first, then flush queued messages; one that
                // fails again is queued anew
                sendMessage(ProximiioService.REGISTER_PROXIMIIO, Proximiio.this);

                // The loop works on a copy because sendMessage adds to messageList again whenever
                // sending fails. Iterating the live list would both modify it during iteration and
                // retry the same message without end.
                ArrayList<Message> queued = new ArrayList<>(messageList);
                messageList.clear();
                for (Message message : queued) {
                    // A fresh Message is built from the queued one's what and obj. The original's
                    // replyTo is replaced by the same replyMessenger.
                    sendMessage(message.what, message.obj);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // Clearing serviceMessenger makes later sendMessage calls queue again until the
                // next onServiceConnected. The binding itself stays until destroy unbinds it.
                serviceMessenger = null;
            }
        };

        this.context = context;
        // startService comes before bindService so the service is also started in its own right
        // and keeps running after the binding ends, until it stops itself.
        context.startService(new Intent(context, ProximiioService.class));

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // BIND_ABOVE_CLIENT marks the service as more important than this client to the
            // system. On versions before ICE_CREAM_SANDWICH the flags stay 0.
            flags = Context.BIND_ABOVE_CLIENT;
        }
        // bound tells destroy whether unbindService may be called: the connection is registered
        // from here on, whether or not the service has connected yet.
        bound = context.bindService(new Intent(context, ProximiioService.class), serviceConnection, flags);
    }

    /**
     * Returns the most recently added activity, or null when none is set. In that case every UI
     * case in MessageHandler does nothing.
     */
    private Activity getActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    private void sendMessage(int what) {
        sendMessage(what, null);
    }

    /**
     * Every request carries replyMessenger as replyTo, so the service's answers arrive in
     * MessageHandler. The what codes sent from this class are ProximiioService's
     * constants. The constants at the top of the class are only matched in MessageHandler.
     */
    private void sendMessage(int what, Object object) {
        // Message.obtain takes a pooled instance. Objects such as listeners and model instances
        // travel in obj as plain references, which a Messenger only carries within one process.
        Message message = Message.obtain(null, what, object);
        message.replyTo = replyMessenger;

        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                // keep the message so it is resent on the next connection
                messageList.add(message);
                Log.e(TAG, "RemoteException!");
                e.printStackTrace();
            }
        } else {
            messageList.add(message);
        }
    }

    /**
     * Asks the service to check permissions. Any request that follows comes back as
     * REQUEST_LOCATION_PERMISSIONS and is handled by MessageHandler.
     */
    public void checkPermissions() {
        sendMessage(ProximiioService.CHECK_PERMISSIONS);
    }

    /**
     * null is passed through as the application id.
     */
    public void setApplication(@Nullable String applicationID) {
        sendMessage(ProximiioService.SET_APP, applicationID);
    }
    /**
     * The service receives a two-element array in the order {email, password}.
     */
    public void setLogin(@NonNull String email, @NonNull String password) {
        sendMessage(ProximiioService.LOGIN, new String[]{
                email, password});
    }

    public void setAuth(@NonNull String token) {
        sendMessage(ProximiioService.AUTH, token);
    }

    /**
     * Returns true only when a stored token exists and the request has been sent or queued. That
     * does not mean the login succeeded; the outcome arrives as loggedIn or loginFailed.
     */
    public boolean trySavedLogin() {
        if (ProximiioStorage.getToken(context) != null) {
            sendMessage(ProximiioService.LOGIN_WITH_EXISTING);
            return true;
        }
        return false;
    }

    public void register(@NonNull String email, @NonNull String password,
                         @NonNull String firstName, @NonNull String lastName,
                         @NonNull String company, @NonNull String country, @NonNull String background) {
        // Seven-element array. Its order is the contract with the service: email, password, first
        // name, last name, company, country, background.
        sendMessage(ProximiioService.REGISTER_ACCOUNT, new String[]{
                email, password, firstName, lastName, company, country, background});
    }

    public void setActivity(@NonNull Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(@NonNull Activity activity) {
        activities.remove(activity);
    }

    public void addListener(@NonNull ProximiioListener listener) {
        // The listener is not added here. It joins the set only when the service's
        // ADD_LISTENER_RESPONSE is handled. Calling this twice before that reply sends two
        // requests, so the snapshot is replayed twice, while the set still holds the listener
        // once.
        if (!listeners.contains(listener)) {
            sendMessage(ProximiioService.ADDED_LISTENER, listener);
        }
    }

    public void removeListener(@NonNull ProximiioListener listener) {
        // Takes effect at once for later messages, but a reply to an earlier addListener still
        // adds the listener back.
        listeners.remove(listener);
    }

    public void clearListeners() {
        // Empties the set only; replies to requests already sent can still add listeners
        // afterwards.
        listeners.clear();
    }

    public void setForceBluetooth(boolean forced) {
        // The boolean is boxed into obj.
        sendMessage(ProximiioService.SET_BLE_FORCED, forced);
    }

    /**
     * The service is sent KILL_SERVICE before unbinding. If the service has not connected yet, that
     * message sits in messageList and is discarded by the clear below.
     */
    public void destroy(boolean eraseData) {
        // Sent before unbinding, so a connected service receives it while the binding still
        // exists.
        sendMessage(ProximiioService.KILL_SERVICE, eraseData);

        if (bound) {
            // Unbinding with the same ServiceConnection object that was bound. bound is reset so a
            // second destroy does not unbind again.
            context.unbindService(serviceConnection);
            bound = false;
        }

        messageList.clear();
        // Once this list is empty, getActivity returns null, so UI replies that are still pending
        // do nothing.
        activities.clear();

        ProximiioFactory.destroy();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Builds a map from each permission name to its grant result by index, so both arrays must
        // have the same length. If a permission appears twice, the later result wins.
        HashMap<String, Integer> permissionMap = new HashMap<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            permissionMap.put(permissions[i], grantResults[i]);
        }

        switch (requestCode) {
            // Only results for the request this class started are forwarded; any other request
            // code is ignored.
            case PERMISSION_REQUEST:
                sendMessage(ProximiioService.LOCATION_PERMISSION_RESULT, permissionMap);
                break;
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BLUETOOTH_REQUEST:
                // Only the fact that the Bluetooth dialog returned is sent; resultCode is not
                // passed along.
                sendMessage(ProximiioService.BLUETOOTH_REQUEST_RESULT);
                break;
            case PLAY_SERVICE_REQUEST:
                // resultCode is boxed into obj. The other two cases below forward it the same way
                // under their own service codes.
                sendMessage(ProximiioService.PLAY_SERVICE_RESULT, resultCode);
                break;
            case LOCATION_REQUEST:
                sendMessage(ProximiioService.LOCATION_RESULT, resultCode);
                break;
            case ACTIVITY_UPDATES_REQUEST:
                sendMessage(ProximiioService.ACTIVITY_UPDATES_RESULT, resultCode);
                break;
        }
    }

    /**
     * Shared by addPlace and editPlace. Only the name must be non-blank; lat and lon are not
     * range-checked. A blank venue id is sent as null and tags are cleaned by getTrimmedTags. true
     * means the request was sent or queued, not that the service accepted it.
     */
    private boolean validatePlace(String name, double lat, double lon,
                                  @Nullable String address, @Nullable String indoorAtlasVenueID,
                                  @Nullable String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> nodes, @Nullable String id) {
        if (validateString(name)) {
            if (!validateString(indoorAtlasVenueID)) {
                indoorAtlasVenueID = null;
            }

            ProximiioPlace place = new ProximiioPlace(name, lat, lon, id, address, indoorAtlasVenueID, getTrimmedTags(tags), nodes);

            // A null id means create (ADD_PLACE), and any other id means update (EDIT_PLACE). The floor,
            // department, input, geofence and application validators follow the same split with
            // their own code pairs.
            if (id == null) {
                sendMessage(ProximiioService.ADD_PLACE, place);
            } else {
                sendMessage(ProximiioService.EDIT_PLACE, place);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean editPlace(String name, double lat, double lon,
                             @Nullable String address, @Nullable String indoorAtlasVenueID,
                             @Nullable String[] tags, @Nullable ArrayList<ProximiioPathfindingNode> nodes, String id) {

        // An empty node list is treated the same as null, so the service is not sent an empty
        // path.
        if (nodes != null && nodes.isEmpty()) {
            nodes = null;
        }

        // A blank or null id fails here, so editing can never fall into the create branch of
        // validatePlace.
        if (validateString(id)) {
            if (validatePlace(name, lat, lon, address, indoorAtlasVenueID, tags, nodes, id)) {
                return true;
            }
        }

        return false;
    }

    public boolean addPlace(String name, double lat, double lon,
                            @Nullable String address, @Nullable String indoorAtlasVenueID,
                            @Nullable String[] tags) {
        // Creation always passes null nodes and a null id, so the request is ADD_PLACE.
        return validatePlace(name, lat, lon, address, indoorAtlasVenueID, tags, null, null);
    }

    public void deletePlace(String id) {
        // Sent without any check, so a null or blank id is passed to the service as given. The
        // other delete methods behave the same way.
        sendMessage(ProximiioService.DELETE_PLACE, id);
    }

    /**
     * Needs a non-blank name and a non-null place. The floor gets the place's id and the place
     * itself as parent. Blank floor-plan id and URL are sent as null. floorNumber may be null and
     * is passed on as given.
     */
    private boolean validateFloor(String name, @Nullable String indoorAtlasFloorPlanID,
                                  @Nullable String floorPlanURL, ProximiioPlace place,
                                  @Nullable Integer floorNumber, @Nullable String id) {
        if (validateString(name) && place != null) {
            if (!validateString(indoorAtlasFloorPlanID)) {
                indoorAtlasFloorPlanID = null;
            }

            if (!validateString(floorPlanURL)) {
                floorPlanURL = null;
            }

            ProximiioFloor floor = new ProximiioFloor(name, indoorAtlasFloorPlanID,
                    floorPlanURL, place.getID(), id, null, floorNumber, false);
            floor.setParent(place);

            if (id == null) {
                sendMessage(ProximiioService.ADD_FLOOR, floor);
            } else {
                sendMessage(ProximiioService.EDIT_FLOOR, floor);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean editFloor(String name, @Nullable String indoorAtlasFloorPlanID,
                             @Nullable String floorPlanURL, ProximiioPlace place,
                             @Nullable Integer floorNumber, String id) {

        // Same guard as editPlace: the id must be non-blank, or nothing is sent and false is
        // returned.
        if (validateString(id)) {
            if (validateFloor(name, indoorAtlasFloorPlanID, floorPlanURL, place, floorNumber, id)) {
                return true;
            }
        }

        return false;
    }

    public boolean addFloor(String name, @Nullable String indoorAtlasFloorPlanID,
                            @Nullable String floorPlanURL, ProximiioPlace place,
                            @Nullable Integer floorNumber) {
        return validateFloor(name, indoorAtlasFloorPlanID, floorPlanURL, place, floorNumber, null);
    }

    public void deleteFloor(String id) {
        sendMessage(ProximiioService.DELETE_FLOOR, id);
    }

    /**
     * Needs a non-blank name and a non-null floor. The department takes the floor's id and the
     * floor as parent. Tags are cleaned, and a null tag array becomes an empty one.
     */
    private boolean validateDepartment(String name, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable String id) {
        if (validateString(name) && floor != null) {

            ProximiioDepartment department = new ProximiioDepartment(name, id, floor.getID(), getTrimmedTags(tags), exclusiveTrilateration);
            department.setParent(floor);

            if (id == null) {
                sendMessage(ProximiioService.ADD_DEPARTMENT, department);
            } else {
                sendMessage(ProximiioService.EDIT_DEPARTMENT, department);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean editDepartment(String name, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, String id) {
        if (validateString(id)) {
            if (validateDepartment(name, floor, tags, exclusiveTrilateration, id)) {
                return true;
            }
        }

        return false;
    }

    public boolean addDepartment(String name, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration) {
        return validateDepartment(name, floor, tags, exclusiveTrilateration, null);
    }

    public void deleteDepartment(String id) {
        sendMessage(ProximiioService.DELETE_DEPARTMENT, id);
    }


    /**
     * The filter rules depend on the type. IBEACON needs a filter with a non-blank UUID. EDDYSTONE
     * needs a non-blank namespace and instance ID. CUSTOM needs no filter at all. Any other type
     * leaves validated false. For example, CUSTOM with a filter, or IBEACON with UUID "  ",
     * returns false.
     */
    private boolean validateInput(String name, @Nullable ProximiioDepartment department,
                                  ProximiioInput.InputType type, double lat, double lon,
                                  @Nullable ProximiioBeaconFilter filter, @Nullable String id) {
        boolean validated = false;

        switch (type) {
            case IBEACON:
                if (filter != null && validateString(filter.getUUID())) {
                    validated = true;
                }
                break;
            case EDDYSTONE:
                if (filter != null && validateString(filter.getNamespace()) && validateString(filter.getInstanceID())) {
                    validated = true;
                }
                break;
            case CUSTOM:
                if (filter == null) {
                    validated = true;
                }
                break;
        }

        if (validateString(name) && validated) {
            // The department is optional. Without one, the input is sent with a null department id
            // and a null parent.
            ProximiioInput input = new ProximiioInput(name, (department != null) ? department.getID() : null, id,
                    type, lat, lon, filter);
            input.setParent(department);

            if (id == null) {
                sendMessage(ProximiioService.ADD_INPUT, input);
            } else {
                sendMessage(ProximiioService.EDIT_INPUT, input);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean editInput(String name, @Nullable ProximiioDepartment department,
                             ProximiioInput.InputType type, double lat, double lon,
                             @Nullable ProximiioBeaconFilter filter, String id) {
        if (validateString(id)) {
            if (validateInput(name, department, type, lat, lon, filter, id)) {
                return true;
            }
        }

        return false;
    }

    public boolean addInput(String name, @Nullable ProximiioDepartment department,
                            ProximiioInput.InputType type, double lat, double lon,
                            @Nullable ProximiioBeaconFilter filter) {
        return validateInput(name, department, type, lat, lon, filter, null);
    }

    public void deleteInput(String id) {
        sendMessage(ProximiioService.DELETE_INPUT, id);
    }


    /**
     * Needs a non-blank name and a radius strictly greater than 0, so a radius of 0 or below
     * returns false. The parent may be any network object or null.
     */
    private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject department,
                                     double lat, double lon, double radius,
                                     @Nullable String address, @Nullable JSONObject offlineOutput, @Nullable String id) {
        if (validateString(name) && radius > 0) {
            // Slots the caller cannot set are passed as null to the constructor. offlineOutput and
            // address are passed through unchanged.
            ProximiioGeofence geofence = new ProximiioGeofence(name, id, (department != null) ? department.getID() : null, lat, lon, radius, null, address, null, null, offlineOutput);
            geofence.setParent(department);

            if (id == null) {
                sendMessage(ProximiioService.ADD_GEOFENCE, geofence);
            } else {
                sendMessage(ProximiioService.EDIT_GEOFENCE, geofence);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean editGeofence(String name, @Nullable ProximiioNetworkObject department,
                                double lat, double lon, double radius,
                                @Nullable String address, @Nullable JSONObject offlineOutput, String id) {
        if (validateString(id)) {
            if (validateGeofence(name, department, lat, lon, radius, address, offlineOutput, id)) {
                return true;
            }
        }

        return false;
    }

    public boolean addGeofence(String name, @Nullable ProximiioNetworkObject department,
                               double lat, double lon, double radius,
                               @Nullable String address, @Nullable JSONObject offlineOutput) {
        return validateGeofence(name, department, lat, lon, radius, address, offlineOutput, null);
    }

    public void deleteGeofence(String id) {
        sendMessage(ProximiioService.DELETE_GEOFENCE, id);
    }


    /**
     * Only the name is checked. Every other flag, key and interval, including nullable boxed
     * values, is passed to ProximiioApplication unchanged.
     */
    private boolean validateApplication(String name, boolean eddyStones, boolean iBeacons, boolean indoorAtlas,
                                        String indoorAtlasApiKey, String indoorAtlasApiKeySecret, boolean nativePositioning,
                                        ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration,
                                        @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval,
                                        @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime,
                                        @Nullable String id) {
        if (validateString(name)) {
            ProximiioApplication application = new ProximiioApplication(id, name, eddyStones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime);

            if (id == null) {
                sendMessage(ProximiioService.ADD_APPLICATION, application);
            } else {
                sendMessage(ProximiioService.EDIT_APPLICATION, application);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean editApplication(String name, boolean eddyStones, boolean iBeacons, boolean indoorAtlas, String indoorAtlasApiKey,
                                   String indoorAtlasApiKeySecret, boolean nativePositioning,
                                   ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration,
                                   @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval,
                                   @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime,
                                   String id) {
        // As with the other edit methods, a blank id rejects the call before anything is built.
        if (validateString(id)) {
            if (validateApplication(name, eddyStones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning,
                    nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, id)) {
                return true;
            }
        }

        return false;
    }

    public boolean addApplication(String name, boolean eddyStones, boolean iBeacons, boolean indoorAtlas, String indoorAtlasApiKey,
                                  String indoorAtlasApiKeySecret, boolean nativePositioning,
                                  ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration,
                                  @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval,
                                  @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime) {
        return validateApplication(name, eddyStones, iBeacons, indoorAtlas, indoorAtlasApiKey, indoorAtlasApiKeySecret, nativePositioning,
                nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, null);
    }

    public void deleteApplication(String id) {
        sendMessage(ProximiioService.DELETE_APPLICATION, id);
    }

    /**
     * Returns false for null, "" and whitespace-only text such as "  ", and true for anything
     * else.
     */
    private boolean validateString(String string) {
        return string != null && !string.trim().isEmpty();
    }

    /**
     * Trims each tag and drops those that become empty. For example, {" a ", "", "b "} yields
     * {"a", "b"}. A null array gives an empty array rather than null.
     */
    private String[] getTrimmedTags(@Nullable String[] tags) {
        if (tags == null) {
            return new String[0];
        }

        ArrayList<String> trimmedTags = new ArrayList<String>(Arrays.asList(tags));
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = trimmedTags.size() - 1; i >= 0; i--) {
            String tag = trimmedTags.get(i).trim();

            if (tag.equals("")) {
                trimmedTags.remove(i);
            } else {
                trimmedTags.set(i, tag);
            }
        }

        return trimmedTags.toArray(new String[0]);
    }

    public void addProximity(ProximiioProximityRequest request) {
        // The same request object comes back in ADD_PROXIMITY, UPDATE_PROXIMITY and
        // REMOVE_PROXIMITY replies, whose events go to its own listener.
        sendMessage(ProximiioService.ADD_PROXIMITY, request);
    }

    public void removeProximity(ProximiioProximityRequest request) {
        // Sends the request object itself, so the service can match the one passed to
        // addProximity.
        sendMessage(ProximiioService.REMOVE_PROXIMITY, request);
    }

    public String getVisitorID() {
        // One-element array used as an out-parameter; ProximiioStorage.getID sets it to tell
        // whether the id it returns is new.
        boolean[] newID = new boolean[]{false};
        String visitorID = ProximiioStorage.getID(context, newID);
        if (newID[0]) {
            // CREATE_USER is sent only when the id is reported as new, so repeated calls that
            // return a stored id send nothing.
            sendMessage(ProximiioService.CREATE_USER, visitorID);
        }

        return visitorID;
    }

    public void customInputPosition(String customInputID, double lat, double lon, double accuracy) {
        // A null id is dropped silently, with no request and no error. Otherwise the values go as
        // {id, lat, lon, accuracy} with the doubles boxed.
        if (customInputID != null) {
            sendMessage(ProximiioService.CUSTOM_INPUT,
                    new Object[]{customInputID, lat, lon, accuracy});
        }
    }
}
