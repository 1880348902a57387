/*
 * Holds an input's type, coordinates and optional beacon filter as a network object. The
 * constructor and update both go through init, which also sets the description to the type name in
 * lower case. InputType carries an integer code that fromInt maps back to a constant.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

/**
 * Input class
 */
public class ProximiioInput extends ProximiioNetworkObject {
  /**
   * Input type
   */
  public enum InputType {
    IBEACON(1),
    EDDYSTONE(2),
    CUSTOM(3);

    private int code;

    InputType(int code) {
      this.code = code;
    }

    protected final int getInt() {
      return code;
    }

    /**
     * Codes 1 and 2 map to their types, and any other value, such as 3, 0 or 99, gives CUSTOM. So
     * getInt and fromInt round-trip for all three constants.
     */
    protected static InputType fromInt(int i) {
      switch(i) {
        case 1:
          return IBEACON;
        case 2:
          return EDDYSTONE;
        default:
          return CUSTOM;
      }
    }
  }

  /**
   * Input type
   */
  private InputType type;

  /**
   * Latitude
   */
  private double lat;

  /**
   * Longitude
   */
  private double lon;

  /**
   * Beacon filter
   */
  private ProximiioBeaconFilter beaconFilter;

  /**
   * Get input type
   * @return Input type
   */
  public InputType getInputType() {
    return type;
  }

  /**
   * Get latitude
   * @return Latitude
   */
  public double getLat() {
    return lat;
  }

  /**
   * Get longitude
   * @return Longitude
   */
  public double getLon() {
    return lon;
  }

  /**
   * Get beacon filter
   * @return Beacon filter
   */
  @Nullable
  public ProximiioBeaconFilter getFilter() {
    return beaconFilter;
  }

  protected ProximiioInput(String name,
                           @Nullable String departmentID,
                           String id,
                           InputType type,
                           double lat,
                           double lon,
                           @Nullable ProximiioBeaconFilter beaconFilter) {
    super(id, departmentID, ObjectType.INPUTS, name);

    init(type, lat, lon, beaconFilter);
  }

  @Override
  protected boolean update(ProximiioNetworkObject networkObject) {
    // When the other object is not a ProximiioInput, only the base class update runs.
    if (networkObject instanceof ProximiioInput) {
      ProximiioInput input = (ProximiioInput) networkObject;
      init(input.type, input.lat, input.lon, input.beaconFilter);
    }
    return super.update(networkObject);
  }

  private void init(InputType type, double lat, double lon, ProximiioBeaconFilter beaconFilter) {
    this.type = type;
    this.lat = lat;
    this.lon = lon;
    this.beaconFilter = beaconFilter;

    // The enum's name is used, so IBEACON gives the description "ibeacon".
    setDescription(type.toString().toLowerCase());
  }
}
