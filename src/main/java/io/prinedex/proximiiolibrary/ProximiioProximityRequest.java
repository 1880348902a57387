/*
 * Holds one proximity query's settings (a centre point, radius, seconds value and listener) plus a
 * set of ids currently marked present. Both public constructors feed the shared init, and
 * same-package code reads the settings, moves the centre with updatePosition and tracks presence
 * per id.
 */
package io.prinedex.proximiiolibrary;

import java.util.HashSet;

public class ProximiioProximityRequest {

    protected boolean usesRealPosition() {
        return useRealPosition;
    }

    protected double getLat() {
        return lat;
    }

    protected double getLon() {
        return lon;
    }

    protected double getRadius() {
        return radius;
    }

    protected long getSeconds() {
        return seconds;
    }

    protected ProximiioProximityListener getListener() {
        return listener;
    }

    /**
     * The set ignores duplicates, so adding an id twice and removing it once leaves it absent.
     */
    protected void addPresent(String id) {
        present.add(id);
    }

    protected void removePresent(String id) {
        present.remove(id);
    }

    protected boolean isPresent(String id) {
        return present.contains(id);
    }

    private boolean useRealPosition;
    private double lat;
    private double lon;
    private double radius;
    private long seconds;
    private ProximiioProximityListener listener;
    private HashSet<String> present;

    public ProximiioProximityRequest(double lat, double lon, double radius, long seconds, ProximiioProximityListener listener) {
        init(false, lat, lon, radius, seconds, listener);
    }

    /**
     * The centre stays 0,0 until updatePosition supplies a position.
     */
    public ProximiioProximityRequest(double radius, long seconds, ProximiioProximityListener listener) {
        init(true, 0d, 0d, radius, seconds, listener);
    }

    private void init(boolean useRealPosition, double lat, double lon, double radius, long seconds, ProximiioProximityListener listener) {
        this.useRealPosition = useRealPosition;
        // With the real-position flag set, the given coordinates are skipped and the fields keep
        // Java's default 0.0.
        if(!this.useRealPosition) {
            this.lat = lat;
            this.lon = lon;
        }
        this.radius = radius;
        this.seconds = seconds;
        this.listener = listener;
        present = new HashSet<>();
    }

    /**
     * Overwrites the centre whatever the flag, so it also moves a fixed-point request.
     */
    protected void updatePosition(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

}
