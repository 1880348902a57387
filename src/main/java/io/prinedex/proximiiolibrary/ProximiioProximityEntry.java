/*
 * Holds one person's record from the location tree, its ID, coordinates and timestamp, together
 * with one expiry timer per proximity request. update fills the fields from a snapshot; addTimer
 * schedules a callback at the timestamp plus the request's window that drops the entry from that
 * request and tells its listener. removeTimer cancels one timer and destroy cancels them all. The
 * Handler is created in the constructor, so timers run on the looper of the thread that built the
 * entry.
 */
package io.prinedex.proximiiolibrary;

import android.os.Handler;

import com.firebase.client.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProximiioProximityEntry {
    private String id;
    private double lat, lon;
    private Long timestamp;
    private Handler handler;
    private HashMap<ProximiioProximityRequest, Runnable> timers;

    public String getID() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Unboxes the timestamp, so it throws if update has never succeeded; callers use entries only
     * after update returns true.
     */
    public long getTimestamp() {
        return timestamp;
    }

    protected ProximiioProximityEntry(){
        handler = new Handler();
        timers = new HashMap<>();
    }

    protected boolean update(DataSnapshot dataSnapshot){
        Map<String, Object> values = (Map)dataSnapshot.getValue();
        Long timestamp = (Long)values.get("timestamp");
        // A snapshot without a timestamp leaves every field unchanged and returns false. Otherwise
        // "l" is read as a list with latitude at index 0 and longitude at index 1.
        if (timestamp != null) {
            ArrayList<Number> list = (ArrayList)values.get("l");
            id = dataSnapshot.getKey();
            lat = list.get(0).doubleValue();
            lon = list.get(1).doubleValue();
            this.timestamp = timestamp;
        }

        return timestamp != null;
    }

    protected void addTimer(final ProximiioProximityRequest request){
        // Without a timestamp there is no expiry time, so no timer is armed.
        if (timestamp != null){
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    request.removePresent(id);
                    timers.remove(request);
                    // Expiry goes straight to the request's listener, not through a service
                    // message.
                    request.getListener().removed(ProximiioProximityEntry.this);
                }
            };
            timers.put(request, runnable);
            // Fires when the entry ages past the window. Example: timestamp 10000 ms ago and
            // seconds = 30 give 10000 + 30000 - 20000... that is, a delay of 20000 ms; an already
            // expired entry gets a negative delay and runs as soon as possible.
            handler.postDelayed(runnable, (timestamp + (request.getSeconds() * 1000L)) - System.currentTimeMillis());
        }
    }

    protected void removeTimer(ProximiioProximityRequest request){
        Runnable runnable = timers.remove(request);
        handler.removeCallbacks(runnable);
    }

    protected void destroy(){
        handler.removeCallbacksAndMessages(null);
    }
}
