/*
 * Connects a service to a Firebase tree under an organization node, authenticating with a custom
 * token and calling start() once authentication succeeds. start() reads the global event list
 * once, filters it by the persisted last event timestamp and by newer events for the same target,
 * applies what remains to the database, and remembers every key so the child listener attached
 * afterwards skips those entries. The per-visitor output node works the same way: keys present at
 * the first read are skipped, and later entries are forwarded to the service and then deleted.
 * destroy() nulls the service, context and database, which the callbacks check before acting, and
 * it detaches both listeners.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Internal class for Firebase communication.
 */
class ProximiioFirebase {
    /**
     * Read once when the class loads; the second argument is used only when the system property is
     * unset.
     */
    private static final String URL = System.getProperty("proximiio.firebaseUrl", "https://event-bus.example/");
    private static final String TAG = "ProximiioFirebase";
    protected static final int MIN_UPTIME = 10000;

    @Nullable private ProximiioService service;
    /**
     * Newest createdAt seen so far. It stays null until a stored timestamp parses or an event is
     * processed, and while it is null removeOldEvents keeps every event.
     */
    @Nullable private Date lastEventDate;
    /**
     * Keys of the events present at the initial read. The child listener also reports existing
     * children through onChildAdded, so each of these keys is matched once, removed, and skipped.
     */
    private ArrayList<String> oldEvents;
    /**
     * Keys of the output entries present at the initial read, used by outputListener in the same
     * way as oldEvents.
     */
    private ArrayList<String> oldOutputs;
    @Nullable private ProximiioDatabase proximiioDatabase;
    @Nullable private Context context;
    private Firebase eventFirebase;
    private Firebase positionsFirebase;
    private Firebase outputFirebase;
    private ChildEventListener eventListener;
    private ChildEventListener outputListener;
    private SimpleDateFormat dateFormat;
    /**
     * While true, updateLastEventDate only advances the field, so a batch of events is sent to the
     * service in one flushLastEventDate call instead of once per event.
     */
    private boolean lastEventDateFlushLock;

    protected ProximiioFirebase(@NonNull Context context, String organization,
                                String token, @NonNull ProximiioService service,
                                @NonNull ProximiioDatabase proximiioDatabase,
                                String visitorId, @Nullable String lastEventTimestamp) {
        this.context = context;
        Firebase.setAndroidContext(context);
        this.service = service;
        this.proximiioDatabase = proximiioDatabase;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // With no stored timestamp, or one that fails to parse, lastEventDate stays null and the
        // first sync takes the branch that records dates without applying events.
        if (lastEventTimestamp != null) {
            try {
                lastEventDate = dateFormat.parse(lastEventTimestamp);
            } catch (ParseException exception) {
                Log.e(TAG, "Failed to parse last event date! WTF!");
                exception.printStackTrace();
            }
        }

        final Firebase baseFirebase = new Firebase(URL).child("organizations").child(organization);
        // On an error the same handler retries straight away with the same token, and it keeps
        // retrying until authentication succeeds or destroy() has cleared the service.
        baseFirebase.authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                start();
            }
            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.e(TAG, "Firebase authentication failed! (" + firebaseError.toString() + ")");
                if (ProximiioFirebase.this.service != null) {
                    baseFirebase.authWithCustomToken(token, this);
                }
            }
        });

        // These references are built without any network call, so they exist before any callback
        // of the authentication request uses them.
        eventFirebase = baseFirebase.child("global");
        positionsFirebase = baseFirebase.child("positions");
        outputFirebase = baseFirebase.child("output").child(visitorId);

        outputListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // An entry whose key was present at the initial read is dropped, and its key is
                // removed from the list, so it is delivered to the service only if it is added
                // again later.
                if (!oldOutputs.isEmpty()) {
                    for (int i = 0; i < oldOutputs.size(); i++) {
                        if (oldOutputs.get(i).equals(dataSnapshot.getKey())) {
                            oldOutputs.remove(i);
                            return;
                        }
                    }
                }
                // Once destroy() clears the database, entries are no longer forwarded or deleted.
                // The value is treated as a flat map of strings.
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    @SuppressWarnings("unchecked") Map<String,String> data = (Map<String,String>) dataSnapshot.getValue();
                    // A "push" entry additionally triggers service.push with its title, before the
                    // whole entry is passed to service.output like any other type.
                    String type = data.get("type");
                    if (type != null)
                    switch (type) {
                        case "push":
                            ProximiioFirebase.this.service.push(data.get("title"));
                            break;
                        default:
                            break;
                    }
                    // If the map cannot be converted, the entry is not sent to the service, but it
                    // is still deleted below.
                    JSONObject object = null;
                    try {
                        object = new JSONObject(data);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Null keys in event JSON!");
                        e.printStackTrace();
                    }
                    if (object != null) {
                        ProximiioFirebase.this.service.output(object);
                    }
                    // Deleting the entry after handling means each output is consumed once,
                    // whatever its type and even when conversion failed.
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };

        // Attached only at the end of the initial event read, after oldEvents has been assigned.
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    if (!oldEvents.isEmpty()) {
                        for (int i = 0; i < oldEvents.size(); i++) {
                            if (oldEvents.get(i).equals(dataSnapshot.getKey())) {
                                //Old event!
                                oldEvents.remove(i);
                                return;
                            }
                        }
                    }
                    // Only events that were not in the initial snapshot reach this point, and
                    // handleEvent also advances lastEventDate.
                    handleEvent(dataSnapshot.getValue());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };
    }

    /**
     * Runs the two one-shot reads independently. Each read assigns its remembered key list before
     * attaching its child listener, so the listeners never see that list unset.
     */
    private void start() {
        //Sync to events
        eventFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If destroy() ran before this read finished, nothing is processed and the child
                // listener is never attached.
                if (proximiioDatabase != null) {
                    //Keys are event IDs, values are event maps.
                    @SuppressWarnings("unchecked") Map<String,Map<String,Object>> events = (Map<String,Map<String,Object>>) dataSnapshot.getValue();
                    //Remember IDs of existing events and process them
                    if (events != null) {
                        // Every key is recorded, including those that removeOldEvents and
                        // removeDuplicateEvents drop next, so the child listener does not replay
                        // the dropped events either.
                        oldEvents = new ArrayList<>(events.keySet());
                            //Handle events
                            lastEventDateFlushLock = true;
                            // Both filters remove entries through events.values(), which removes
                            // them from the map, so the loop below sees only the events that
                            // remain.
                            if (removeOldEvents(events.values())) {
                                removeDuplicateEvents(events.values());
                                for (Map<String, Object> event : events.values()) {
                                    handleEvent(event);
                                }
                            } else {
                                // On a first run there is no reference date, so nothing is
                                // applied. Only lastEventDate is advanced to the newest createdAt,
                                // which makes the next start() treat these events as already
                                // handled.
                                for (Map<String, Object> event : events.values()) {
                                    updateLastEventDate(event);
                                }
                            }
                            lastEventDateFlushLock = false;
                            // Sends the date reached by the whole batch once, now that the lock is
                            // released.
                            flushLastEventDate();
                    } else {
                        oldEvents = new ArrayList<>(0);
                    }
                    eventFirebase.addChildEventListener(eventListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });

        //Sync to output
        outputFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String,Object> outputs = (Map<String,Object>) dataSnapshot.getValue();
                if (outputs != null) {
                    oldOutputs = new ArrayList<>(outputs.keySet());
                } else {
                    oldOutputs = new ArrayList<>(0);
                }
                // The listener is not attached when destroy() ran while this read was in flight.
                if (service != null) //Ensure not stopped
                    outputFirebase.addChildEventListener(outputListener);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });
    }

    /**
     * Maps the payload "type" string, upper-cased through valueOf, to a network object type. For
     * example "geofence" becomes GEOFENCE, which carries GEOFENCES.
     */
    public enum EventType {
        PLACE(ProximiioNetworkObject.ObjectType.PLACES),
        FLOOR(ProximiioNetworkObject.ObjectType.FLOORS),
        DEPARTMENT(ProximiioNetworkObject.ObjectType.DEPARTMENTS),
        INPUT(ProximiioNetworkObject.ObjectType.INPUTS),
        GEOFENCE(ProximiioNetworkObject.ObjectType.GEOFENCES);

        private ProximiioNetworkObject.ObjectType objectType;
        EventType(ProximiioNetworkObject.ObjectType objectType) {
            this.objectType = objectType;
        }
        public final ProximiioNetworkObject.ObjectType getObjectType() {
            return objectType;
        }
    }

    /**
     * Parsed from the payload "operation" string after upper-casing. For example "update" becomes
     * UPDATE.
     */
    public enum EventAction {
        CREATE,
        UPDATE,
        DELETE
    }

    @SuppressWarnings("unchecked")
    private void handleEvent(Object e) {
        if (proximiioDatabase != null) {
            Map<String, Object> event = (Map<String, Object>) e;
            String eventName = (String)event.get("event");
            if (eventName.equals("config-change")) {
            //Handle event
            Map<String, Object> payload = (Map<String, Object>) event.get("data");
            try {
                // An unknown operation makes valueOf throw IllegalArgumentException, and a missing
                // one throws NullPointerException; both are caught by the outer handlers. An
                // unknown type is caught separately inside the default branch.
                EventAction action = EventAction.valueOf(((String) payload.get("operation")).toUpperCase());
                String type = (String) payload.get("type");
                if (type != null) {
                    switch (type) {
                        case "application":
                            proximiioDatabase.applicationChanged((String) payload.get("target"), action);
                            break;
                        // Telemetry changes are recognised and deliberately ignored.
                        case "telemetry":

                            break;
                        default:
                            try {
                                EventType eventType = EventType.valueOf(type.toUpperCase());
                                // The change is applied as is when there is no context, when
                                // ProximiioStorage.getDatabaseComplete returns true, or when it is
                                // a delete. Otherwise the location filter below decides.
                                if (context == null || ProximiioStorage.getDatabaseComplete(context, false) || action == EventAction.DELETE) {
                                    proximiioDatabase.networkObjectChanged((String) payload.get("target"), eventType, action);
                                } else {
                                    boolean skip = false;
                                    switch (eventType) {
                                        case PLACE:
                                        case GEOFENCE:
                                        case INPUT:
                                            Map<String,Object> location = (Map<String,Object>) payload.get("location");
                                            if (location != null) {
                                                Number longitude = (Number) location.get("lng");
                                                Number latitude = (Number) location.get("lat");
                                                //Objects outside the stored area are not created, and are removed when updated
                                                if (longitude != null && latitude != null && !proximiioDatabase.contains(latitude.doubleValue(), longitude.doubleValue())) {
                                                    if (action == EventAction.CREATE)
                                                        skip = true;
                                                    else if (action == EventAction.UPDATE)
                                                        action = EventAction.DELETE;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    if (!skip) {
                                        proximiioDatabase.networkObjectChanged((String) payload.get("target"), eventType, action);
                                    }
                                }
                            } catch (IllegalArgumentException exception) {
                                Log.w(TAG, "Got an unimplemented type: " + payload.get("type"));
                            }
                            break;
                    }
                } else {
                    Log.e(TAG, "Type missing!");
                }
            } catch (IllegalArgumentException exception) {
                Log.w(TAG, "Got an unimplemented action: " + payload.get("operation"));
            } catch (NullPointerException exception) {
                Log.e(TAG, "Action missing!");
            }
            }
            // Runs even when the event was not a config change or failed to parse, so those events
            // still move the timestamp forward.
            updateLastEventDate(event);
        }
    }

    /**
     * Removes events that were not created after the last event date.
     * If there is no last event date info, the map will not be touched.
     * @param events The event map.
     * @return If the old events were removed. (If no last event date available, no events will be
     *         lost and this returns false)
     */
    private boolean removeOldEvents(Collection<Map<String,Object>> events) {
        // Without a reference date nothing is removed, and false tells start() to only record
        // dates.
        if (lastEventDate == null)
            return false;

        for (Iterator<Map<String,Object>> iterator = events.iterator(); iterator.hasNext();) {
            Map<String,Object> event = iterator.next();
            try {
                Date eventDate = dateFormat.parse((String) event.get("createdAt"));
                // An event timestamped exactly at lastEventDate is also dropped, because only
                // strictly later events are kept.
                if (!eventDate.after(lastEventDate)) {
                    iterator.remove();
                }
            } catch (ParseException e) {
                // An event whose createdAt fails to parse is kept and will be handled.
                Log.e(TAG, "Failed to parse dates in old event removal! WTF!");
                e.printStackTrace();
            }
        }
        // Returns true even when every event was removed.
        return true;
    }

    /**
     * Removes events for which a newer event with the same target exists.
     *
     * @param events Event map.
     */
    private void removeDuplicateEvents(Collection<Map<String,Object>> events) {
        // Pairwise comparison, O(n²). An event is dropped when another event with a different id
        // and the same target has a strictly later createdAt. Events with equal timestamps are
        // both kept, and so are events without a data map (not config changes), which have no
        // target.
        for (Iterator<Map<String,Object>> iterator = events.iterator(); iterator.hasNext();) {
            Map<String,Object> eventOld = iterator.next();
            @SuppressWarnings("unchecked")
            Map<String,Object> data = (Map<String,Object>) eventOld.get("data");
            if (data == null) continue;
            String target = (String) data.get("target");
            String id = (String)eventOld.get("id");
            try {
                Date dateEventOld = dateFormat.parse((String) eventOld.get("createdAt"));
                for (Map<String, Object> eventNew : events) {
                    // An event already removed from the collection is not compared again. Example
                    // with three events on one target at times 1, 2 and 3: the first is dropped
                    // because of the second, the second because of the third, and only the third
                    // survives.
                    if (!id.equals(eventNew.get("id"))) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> newData = (Map<String, Object>) eventNew.get("data");
                        String newTarget = newData != null ? (String) newData.get("target") : null;
                        if (target.equals(newTarget)) {
                            Date dateEventNew = dateFormat.parse((String) eventNew.get("createdAt"));
                            if (dateEventNew.after(dateEventOld)) {
                                iterator.remove();
                                break;
                            }
                        }
                    }

                }
            } catch (ParseException e) {
                // Any parse failure leaves eventOld in the collection.
                Log.e(TAG, "Failed to parse dates in duplicate event removal! WTF!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Check an event to update last event date field if necessary.
     * @param event The event to check.
     */
    private void updateLastEventDate(Map<String,Object> event) {
        try {
            String dateString = (String) event.get("createdAt");
            Date date = dateFormat.parse(dateString);
            // Only a strictly later date replaces the field, so replaying older events never moves
            // it backwards.
            if (lastEventDate == null || date.after(lastEventDate)) {
                lastEventDate = date;
                if (!lastEventDateFlushLock)
                    flushLastEventDate();
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse date in last event update handling! WTF!");
            e.printStackTrace();
        }
    }

    /**
     * Sends the last event date to the service, if it is still attached.
     */
    private void flushLastEventDate() {
        // After destroy() the service is null and nothing is sent.
        if (service != null) {
            service.setDatabaseEventTimestamp(dateFormat.format(lastEventDate));
        }
    }

    /**
     * Nulling these fields makes every pending callback, including the one-shot reads and the
     * authentication retry, return without acting. The listeners are detached so no further child
     * events arrive.
     */
    protected void destroy() {
        service = null;
        context = null;
        proximiioDatabase = null;
        eventFirebase.removeEventListener(eventListener);
        outputFirebase.removeEventListener(outputListener);
    }

    /**
     * Exposes the positions node, which this class does not listen to itself.
     */
    protected Firebase getGeoFireFirebase() {
        return positionsFirebase;
    }
}
