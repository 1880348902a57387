/*
 * Matches other people's positions, read from a Firebase location tree, against proximity
 * requests, and reports entries entering, moving within and leaving each request's area as service
 * messages. Tree events reach dataChanged, which checks the changed entry against every request;
 * adding, moving or removing a request reaches listenerChanged, which checks that request against
 * every stored entry. Both paths go through operationComparison, which chooses an outcome from
 * whether the request already counts the entry as present, and distanceOperation, which tests age
 * and distance before childOperation applies it. The entries map and each request's present set
 * are the shared state. destroy nulls the service, so it must be the last call.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.util.Log;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.HashMap;

class ProximiioProximity {
    private static final String TAG = "ProximiioProximity";

    private enum Operation {
        /**
         * NONE is the outcome meaning nothing is applied or sent.
         */
        ADD, UPDATE, REMOVE, NONE
    }

    private ProximiioService service;
    private Firebase firebase;
    private ChildEventListener firebaseListener;
    private ArrayList<ProximiioProximityRequest> listeners;
    /**
     * Keyed by snapshot key, which is also the entry's ID.
     */
    private HashMap<String, ProximiioProximityEntry> entries;

    protected ProximiioProximity(ProximiioService service, ProximiioFirebase proximiioFirebase, final String visitorID) {
        this.service = service;
        listeners = new ArrayList<>();
        entries = new HashMap<>();

        firebaseListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                ProximiioProximityEntry entry = new ProximiioProximityEntry();
                // Snapshots without a timestamp are dropped, and the visitor's own record is
                // skipped so the user is never reported near themselves.
                if (entry.update(dataSnapshot)){
                    if (!entry.getID().equals(visitorID)) {
                        dataChanged(entry, Operation.ADD);
                        entries.put(dataSnapshot.getKey(), entry);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                ProximiioProximityEntry entry = entries.get(dataSnapshot.getKey());
                // A change for a key that was never stored, such as one whose first snapshot had
                // no timestamp, is handled as an add; the same checks apply again.
                if (entry == null){
                    onChildAdded(dataSnapshot, s);
                }
                else if (entry.update(dataSnapshot)){
                    dataChanged(entry, Operation.UPDATE);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // The entry leaves the map before requests are told, and destroy then cancels any
                // of its timers still pending.
                ProximiioProximityEntry entry = entries.remove(dataSnapshot.getKey());
                if (entry != null){
                    dataChanged(entry, Operation.REMOVE);
                    entry.destroy();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };

        firebase = proximiioFirebase.getGeoFireFirebase();
        firebase.addChildEventListener(firebaseListener);
    }

    protected void updateRealPosition(double lat, double lon){
        for (ProximiioProximityRequest request : listeners){
            // Only requests that follow the device's real position move; fixed-position requests
            // are left alone.
            if (request.usesRealPosition()){
                request.updatePosition(lat, lon);
                // Rechecks this request against every stored entry around its new centre.
                listenerChanged(request,Operation.UPDATE);
            }
        }
    }

    protected void addListener(ProximiioProximityRequest request){
        for (int i = 0; i < listeners.size(); i++){
            ProximiioProximityRequest req = listeners.get(i);
            // Two requests count as duplicates when latitude, longitude, radius and seconds all
            // match. The older one is removed, its entries with it, and the new one is added in
            // its place.
            if (req.getLat() == request.getLat() && req.getLon() == request.getLon() && req.getRadius() == request.getRadius() && req.getSeconds() == request.getSeconds()){
                Log.w(TAG, "Tried to add a duplicate ProximiioProximityRequest!");
                // removeListener sends a removal for every entry the older request held before the
                // new one is added.
                removeListener(req);
                break;
            }
        }
        listeners.add(request);
        listenerChanged(request, Operation.ADD);
    }

    protected void removeListener(ProximiioProximityRequest request){
        // Each entry the request still holds gets a removal message and has its timer for this
        // request stopped.
        listenerChanged(request, Operation.REMOVE);
        listeners.remove(request);
    }

    private void listenerChanged(ProximiioProximityRequest request, Operation op){
        for (ProximiioProximityEntry entry : entries.values()){
            operationComparison(entry, request, op, true);
        }
    }

    private void dataChanged(ProximiioProximityEntry entry, Operation op){
        for (ProximiioProximityRequest request : listeners){
            operationComparison(entry, request, op, false);
        }
    }

    /**
     * For ADD, only entries not yet present are added, and only if in range. For UPDATE, a present
     * entry still in range is updated when its own data changed, but left alone when only the
     * request changed, since its timer and data are unchanged; out of range it is removed. An
     * absent entry is added if now in range. For REMOVE, present entries are removed.
     */
    private void operationComparison(ProximiioProximityEntry entry, ProximiioProximityRequest request, Operation op, boolean isRequestUpdate){
        boolean contains = request.isPresent(entry.getID());
        switch (op){
            case ADD:
                if (!contains){
                    distanceOperation(entry, request, Operation.ADD, Operation.NONE);
                }
                break;
            case UPDATE:
                if (contains){
                    distanceOperation(entry, request, isRequestUpdate ? Operation.NONE : Operation.UPDATE, Operation.REMOVE);
                }
                else {
                    distanceOperation(entry, request, Operation.ADD, Operation.NONE);
                }
                break;
            case REMOVE:
                if (contains){
                   childOperation(entry, request, Operation.REMOVE);
                }
                break;
        }
    }

    private void distanceOperation(ProximiioProximityEntry entry, ProximiioProximityRequest request, Operation inside, Operation outside){
        // An entry counts only while no older than the request's window. Example: seconds = 30 and
        // a timestamp 20000 ms ago gives 20000 <= 30000, so distance is checked; at 40000 ms ago
        // the outside outcome applies however close it is.
        if ((System.currentTimeMillis() - entry.getTimestamp()) <= request.getSeconds() * 1000L){
            float[] results = new float[1];
            // Location.distanceBetween writes the distance in meters into results[0], so the
            // radius is compared in meters.
            Location.distanceBetween(entry.getLat(), entry.getLon(), request.getLat(), request.getLon(), results);
            if (results[0] <= request.getRadius()){
                childOperation(entry, request, inside);
                return;
            }
        }
        childOperation(entry, request, outside);
    }

    /**
     * ADD marks the entry present and arms its expiry timer. UPDATE re-arms the timer from the
     * entry's new timestamp. REMOVE undoes both. NONE sends nothing.
     */
    private void childOperation(ProximiioProximityEntry entry, ProximiioProximityRequest request, Operation op){
        switch (op){
            case ADD:
                request.addPresent(entry.getID());
                entry.addTimer(request);
                service.sendMessage(Proximiio.ADD_PROXIMITY, new Object[]{request, entry});
                break;
            case UPDATE:
                // The old timer is cancelled before the new one is armed, so each request has at
                // most one pending timer per entry.
                entry.removeTimer(request);
                entry.addTimer(request);
                service.sendMessage(Proximiio.UPDATE_PROXIMITY, new Object[]{request, entry});
                break;
            case REMOVE:
                request.removePresent(entry.getID());
                entry.removeTimer(request);
                service.sendMessage(Proximiio.REMOVE_PROXIMITY, new Object[]{request, entry});
                break;
        }
    }

    protected void destroy(){
        // Walks backwards because removeListener shrinks the list while it runs.
        for (int i = listeners.size() - 1; i >= 0; i--){
            removeListener(listeners.get(i));
        }
        for (ProximiioProximityEntry entry : entries.values()){
            entry.destroy();
        }
        firebase.removeEventListener(firebaseListener);
        service = null;
    }
}
