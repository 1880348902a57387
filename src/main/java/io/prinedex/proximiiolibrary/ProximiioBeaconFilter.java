/*
 * Describes a beacon to match by its identifiers: UUID, major and minor for an iBeacon, or
 * namespace and instance ID for an Eddystone, depending on which constructor is used. String
 * identifiers are upper-cased on construction. equals compares against another filter or directly
 * against a ProximiioBeacon, and hashCode uses the same identifiers as the filter-to-filter
 * comparison.
 */
package io.prinedex.proximiiolibrary;

import java.util.Locale;

/***
 * Matches Eddystones and iBeacons by their identifiers
 */
public class ProximiioBeaconFilter {
    private ProximiioBeacon.BeaconType beaconType;
    private String uuid;
    private int major;
    private int minor;
    private String namespace;
    private String instanceID;

    public ProximiioBeacon.BeaconType getBeaconType() {
        return beaconType;
    }
    public String getUUID() {
        return uuid;
    }
    public int getMajor() {
        return major;
    }
    public int getMinor() {
        return minor;
    }
    public String getNamespace() {
        return namespace;
    }
    public String getInstanceID() {
        return instanceID;
    }

    /***
     * Filter iBeacon based on UUID, Major and Minor
     */
    public ProximiioBeaconFilter(String uuid, int major, int minor)
    {
        // A null uuid makes toUpperCase throw NullPointerException. The fixed locale keeps case
        // conversion independent of the device language and matches how scanned iBeacon UUIDs are
        // stored.
        this.uuid = uuid.toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        beaconType = ProximiioBeacon.BeaconType.IBEACON;
    }

    /***
     * Filter Eddystone based on Namespace and InstanceID
     */
    public ProximiioBeaconFilter(String namespace, String instanceID)
    {
        // For Eddystone filters, major and minor stay 0 and are ignored by equals and hashCode.
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        beaconType = ProximiioBeacon.BeaconType.EDDYSTONE;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { // check reference equality
            return true;
        } else if (o instanceof ProximiioBeaconFilter) {
            ProximiioBeaconFilter other = (ProximiioBeaconFilter) o;

            // The fields compared are chosen by this filter's type; a filter of a different type
            // fails on the beaconType check.
            if (this.beaconType == ProximiioBeacon.BeaconType.IBEACON) {
                if (beaconType == other.beaconType && uuid.equals(other.uuid) && major == other.major &&
                        minor == other.minor) {
                    return true;
                }
            } else {
                if (beaconType == other.beaconType && namespace.equals(other.namespace) &&
                        instanceID.equals(other.instanceID)) {
                    return true;
                }
            }
        } else if (o instanceof ProximiioBeacon) {
            ProximiioBeacon beacon = (ProximiioBeacon) o;

            if (this.beaconType == ProximiioBeacon.BeaconType.IBEACON) {
                // The null checks come before getMajor and getMinor are unboxed, so a beacon with
                // no major or minor simply fails to match.
                if (beaconType == beacon.getBeaconType() && uuid.equals(beacon.getUUID()) && beacon.getMajor() != null && major == beacon.getMajor() &&
                        beacon.getMinor() != null && minor == beacon.getMinor()) {
                    return true;
                }
            } else {
                // Eddystone identifiers are compared exactly as stored. Because this filter's
                // identifiers are upper-cased, a beacon whose namespace or instance ID contains
                // lower case does not match.
                if (beaconType == beacon.getBeaconType() && namespace.equals(beacon.getNamespace()) &&
                        instanceID.equals(beacon.getInstanceID())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Built from the identifiers that equals compares between filters.
     */
    @Override
    public int hashCode() {
        // For an iBeacon filter the hash is (uuidHash * 31 + major) * 31 + minor, so two filters
        // differing only in minor differ in hash by exactly that difference.
        return beaconType == ProximiioBeacon.BeaconType.IBEACON ? (uuid.hashCode() * 31 + major) * 31 + minor
                : namespace.hashCode() * 31 + instanceID.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();

        if (beaconType == ProximiioBeacon.BeaconType.IBEACON) {
            ret.append(getUUID());
            ret.append(", ");
            ret.append(getMajor());
            ret.append(", ");
            ret.append(getMinor());
        } else {
            ret.append(getNamespace());
            ret.append(", ");
            ret.append(getInstanceID());
        }

        return ret.toString();
    }
}
