package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Geofence class
 */
public class ProximiioGeofence extends ProximiioNetworkObject {
  /**
   * Latitude of geofence
   */
  private double lat;

  /**
   * Longitude of geofence
   */
  private double lon;

  /**
   * Radius of geofence
   */
  private double radius;

  /**
   * Address of geofence
   */
  @Nullable
  private String address;

  /**
   * Polygon geofence points as array of lat/lon pairs
   */
  @Nullable
  private double[][] polygon;

  /**
   * Offline output object
   */
  @Nullable
  private JSONObject offlineOutput;

  /**
   * Enter ID, or null if not entered
   */
  @Nullable
  private String enterID;

  /**
   * Enter timestamp, or null if not entered
   */
  @Nullable
  private Long enterTime;

  /**
   * Accuracy radius multiplier
   */
  private static final double ACCURACY_TOLERANCE_MULTIPLIER = 0.2;

  /**
   * State of enter
   */
  protected enum EnterState {
    ENTER, /**< Entered state */
    EXIT, /**< Exit state */
    NO_CHANGE /**< No change state */
  }

  /**
   * Check if in geofence
   * @return True if entered
   */
  public boolean isEntered() {
    // Entered state is the presence of an enter ID; enterTime is set and cleared together with it.
    return enterID != null;
  }

  /**
   * Get enter ID, or null
   * @return Enter ID or null
   */
  @Nullable
  protected String getEnterID() {
    return enterID;
  }

  /**
   * Get enter timestamp, or null
   * @return Enter timestamp or null
   */
  @Nullable
  protected Long getEnterTime() {
    return enterTime;
  }

  /**
   * Update enter state
   * @param enter True if entered
   * @param database Database connection
   */
  protected void setEntered(boolean enter, ProximiioDatabase database) {
    // Only a real transition changes state or writes to the database, so repeating the current
    // state does nothing. Each entry gets a fresh random ID. A null database skips persisting.
    if (enter && enterID == null) {
      enterTime = System.currentTimeMillis();
      enterID = UUID.randomUUID().toString();
      if (database != null) {
        database.updateGeofenceEntered(this);
      }
    } else if (!enter && enterID != null) {
      enterTime = null;
      enterID = null;
      if (database != null) {
        database.updateGeofenceEntered(this);
      }
    }
  }

  /**
   * Get latitude of geofence
   * @return Latitude
   */
  public double getLat() {
    return lat;
  }

  /**
   * Get longitude of geofence
   * @return Longitude
   */
  public double getLon() {
    return lon;
  }

  /**
   * Get radius of geofence
   * @return Radius
   */
  public double getRadius() {
    return radius;
  }

  /**
   * Get polygon points array
   * @return Polygon points array or null
   */
  @Nullable
  public double[][] getPolygon() {
    if (polygon != null) {
      return Arrays.copyOf(polygon, polygon.length);
    }
    return null;
  }

  /**
   * Get address
   * @return Address or null
   */
  @Nullable
  public String getAddress() {
    return address;
  }

  /**
   * Get offline output object or null if not set
   * @return Offline output or null
   */
  @Nullable
  public JSONObject getOfflineOutput() {
    return offlineOutput;
  }

  protected ProximiioGeofence(String name,
                              String id,
                              @Nullable String departmentID,
                              double lat,
                              double lon,
                              double radius,
                              @Nullable double[][] polygon,
                              @Nullable String address,
                              @Nullable String enterID,
                              @Nullable Long enterTime,
                              @Nullable JSONObject offlineOutput) {
    super(id, departmentID, ObjectType.GEOFENCES, name);

    init(lat, lon, radius, polygon, address, enterID, enterTime, offlineOutput);
  }

  /**
   * Uses hysteresis around the radius. With a 50 m radius, entering needs a distance within 50 m
   * and accuracy minus distance of at most 40 m. An entered fence exits past 50 m or once accuracy
   * minus distance exceeds 60 m. A null accuracy skips the accuracy test.
   */
  protected EnterState checkEntered(double locationLat, double locationLon, @Nullable Double locationAccuracy) {
    float distance = getDistance(locationLat, locationLon);
    if (!isEntered()) {
      if (distance <= radius && (locationAccuracy == null || (locationAccuracy - distance) <= radius - (radius * ACCURACY_TOLERANCE_MULTIPLIER))) {
        return EnterState.ENTER;
      }
    } else {
      if (distance > radius || (locationAccuracy != null && (locationAccuracy - distance) > radius + (radius * ACCURACY_TOLERANCE_MULTIPLIER))) {
        return EnterState.EXIT;
      }
    }
    return EnterState.NO_CHANGE;
  }

  private float getDistance(double locationLat, double locationLon) {
    float[] distance = new float[1];
    // Distance in meters from the location to the center.
    Location.distanceBetween(locationLat, locationLon, lat, lon, distance);
    return distance[0];
  }

  protected boolean atFloor(ProximiioFloor floor) {
    if (floor != null) {
      // With no second parent the geofence matches every floor, as it does for a null floor.
      // Otherwise the floor must be the very same instance.
      ProximiioNetworkObject[] parents = getParents(2);

      return parents[1] == null || floor == parents[1];
    }

    return true;
  }

  @Override
  protected boolean update(ProximiioNetworkObject networkObject) {
    if (networkObject instanceof ProximiioGeofence) {
      ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
      // Keeps this object's enter ID and time, so a refresh from the network does not end an
      // active entry.
      init(geofence.lat, geofence.lon, geofence.radius, geofence.polygon, geofence.address, this.enterID, this.enterTime, geofence.offlineOutput);
    }
    return super.update(networkObject);
  }

  private void init(double lat,
                    double lon,
                    double radius,
                    @Nullable double[][] polygon,
                    @Nullable String address,
                    @Nullable String enterID,
                    @Nullable Long enterTime,
                    @Nullable JSONObject offlineOutput) {
    this.lat = lat;
    this.lon = lon;
    this.radius = radius;
    this.polygon = polygon;
    this.address = address;
    this.enterID = enterID;
    this.enterTime = enterTime;
    this.offlineOutput = offlineOutput;

    // The address doubles as the description.
    setDescription(address);
  }
}
