/*
 * Represents one BLE beacon, iBeacon or Eddystone, decoded from a raw scan record.
 * getBeaconFromScan parses the advertisement into a fresh object holding the RSSI, the identifiers
 * and, when TX power is known, a distance sample. A tracked instance then absorbs later sightings
 * through update, which merges Eddystone frame data, adds a sample and reposts the runnable set by
 * setRunnable on the beacon's Handler. Distance is reported as the mean of the collected samples
 * and mapped to a Proximity band, and both are cached until the next update. Equality is by
 * Bluetooth address, or by identifiers when compared with a ProximiioBeaconFilter.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/***
 * Class for describing iBeacons and Eddystones
 */

public class ProximiioBeacon {
    public enum Proximity {
        UNKNOWN(0),
        IMMEDIATE(1),
        NEAR(2),
        FAR(3);

        private int value;
        private Proximity(int value) {
            this.value = value;
        }

        /***
         * Gives value of proximity as an integer
         */
        public final int getValue() {
            return this.value;
        }
    }

    public enum BeaconType {
        IBEACON("iBeacon"),
        EDDYSTONE("Eddystone");

        private String name;
        private BeaconType(String name) {
            this.name = name;
        }

        @Override
        public final String toString() {
            return this.name;
        }
    }

    protected enum LostReason {
        TIMED_OUT,
        INPUT_REMOVED,
        SCAN_STOP,
        APPLICATION_CHANGE,
    }

    /**
     * Bit flags for Eddystone frame types. An Eddystone accumulates them in features as different
     * frames are seen; for example, a UID frame followed by a TLM frame gives 0x1 | 0x2 = 0x3.
     */
    public static final int FEATURE_UID = 0x1;
    public static final int FEATURE_TLM = 0x2;
    public static final int FEATURE_URL = 0x4;
    public static final int FEATURE_EID = 0x8;

    private static final String TAG = "ProximiioBeacon";
    private String address;
    private int rssi;
    private Proximity proximity;
    /**
     * Cached mean of accuracies; null means getAccuracy recomputes it on its next call.
     */
    private Double accuracy;
    private Integer major;
    private Integer minor;
    private Integer txPower;
    private String uuid;
    private String name;
    private String namespace;
    private String instanceID;
    private Integer batteryVoltage;
    private Float temperature;
    private Long adCount;
    private Long uptime;
    private BeaconType beaconType;
    private int features;
    private String url;
    private String eid;
    /**
     * System.nanoTime value taken at construction or at the last updateTime call; updateDelta
     * measures elapsed time from it.
     */
    private long updatedAt;
    private ProximiioInput input;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds the
     * beacon, and posted runnables run on that thread.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Distance samples added by calculateAccuracy, one for each sighting with a usable RSSI and TX
     * power; only clearAccuracies empties the list.
     */
    private ArrayList<Double> accuracies;
    private boolean sentTelemetry;

    /***
     * Gives address of the beacon
     */
    public String getAddress() {
        return this.address;
    }

    /***
     * Gives approximate metric estimate of distance to the beacon
     */
    public double getAccuracy() {
        // The mean is computed lazily and then cached. With no samples the distance defaults to
        // 1.0, which getProximity maps to NEAR. For example, samples of 2.0 and 4.0 give 3.0.
        if (this.accuracy == null) {
            if (accuracies.isEmpty()) {
                this.accuracy = 1.0;
            } else {
                double acc = 0.0;
                for (double d: accuracies)
                    acc += d;

                this.accuracy = acc / accuracies.size();
            }
        }
        return this.accuracy;
    }

    /***
     * Gives major value of the iBeacon
     */
    public @Nullable Integer getMajor() {
        return this.major;
    }

    /***
     * Gives minor value of the iBeacon
     */
    public @Nullable Integer getMinor() {
        return this.minor;
    }

    /***
     * Gives an estimate of proximity estimate of distance to the beacon
     */
    public Proximity getProximity() {
        // Derived from getAccuracy and cached. update replaces it with the incoming beacon's
        // value, which is null unless getProximity was called on that beacon, so the band is
        // normally recomputed after each sighting.
        if (this.proximity == null) {
            this.proximity = calculateProximity(this.getAccuracy());
        }

        return this.proximity;
    }

    /***
     * Gives the strength of RSSI as measured by Bluetooth stack
     */
    public int getRSSI() {
        return rssi;
    }

    /***
     * Gives TX Power of the beacon
     */
    public @Nullable Integer getTxPower() {
        if (txPower == null) return null;
        else {
            // For example, an Eddystone advertising -18 is stored as -59 and is returned here as
            // -18 again.
            if (beaconType == BeaconType.EDDYSTONE) {
                return txPower + 41; // Undo the 41 dBm correction applied when the frame was parsed
            } else {
                return txPower;
            }
        }
    }

    /***
     * Gives UUID of the iBeacon
     */
    public @Nullable String getUUID() {
        return uuid;
    }

    /***
     * Gives Namespace of the Eddystone
     */
    public @Nullable String getNamespace() {
        return namespace;
    }

    /***
     * Gives InstanceID of the Eddystone
     */
    public @Nullable String getInstanceID() {
        return instanceID;
    }

    /***
     * Gives Battery Voltage of the Eddystone
     */
    public @Nullable Integer getBatteryVoltage() {
        return batteryVoltage;
    }

    /***
     * Gives Temperature of the Eddystone
     */
    public @Nullable Float getTemperature() {
        return temperature;
    }

    /***
     * Gives Uptime of the Eddystone
     */
    public @Nullable Long getUptime() {
        return uptime;
    }

    /***
     * Gives Ad count of the Eddystone
     */
    public @Nullable Long getAdCount() {
        return adCount;
    }

    /***
     * Gives type of the beacon
     */
    public BeaconType getBeaconType() {
        return beaconType;
    }

    /***
     * Gives input source
     */
    public @Nullable ProximiioInput getInput() {
        return input;
    }

    protected void setInput(ProximiioInput input) {
        this.input = input;
    }

    /***
     * Gives name of beacon
     */
    public @Nullable String getName() {
        return name;
    }

    /***
     * Gives url of beacon
     */
    public @Nullable String getURL() {
        return url;
    }

    /***
     * Gives eid of beacon
     */
    public @Nullable String getEID() {
        return eid;
    }

    /***
     * Test for Eddystone frame types.
     */
    public boolean hasFeature(int feature) {
        // An iBeacon reports every feature as present. For an Eddystone the result is true if any
        // bit of the mask has been seen, so passing FEATURE_UID | FEATURE_TLM asks for either one.
        return (beaconType == BeaconType.IBEACON || ((features & feature) != 0));
    }

    /**
     * Keeps the runnable so that update and removeRunnable can cancel and repost it, then
     * schedules it to run after delay milliseconds.
     */
    protected void setRunnable(Runnable runnable, long delay) {
        this.runnable = runnable;
        handler.postDelayed(this.runnable, delay);
    }

    protected void removeRunnable() {
        handler.removeCallbacks(this.runnable);
    }

    protected boolean hasSentTelemetry() {
        return sentTelemetry;
    }

    protected void setSentTelemetry(boolean sentTelemetry) {
        this.sentTelemetry = sentTelemetry;
    }

    /**
     * Records the sighting time and creates the Handler, so the constructing thread must have a
     * Looper.
     */
    private ProximiioBeacon(String address, int rssi, String name) {
        this.address = address;
        this.rssi = rssi;
        this.name = name;
        this.updatedAt = System.nanoTime();
        this.handler = new Handler();
        this.accuracies = new ArrayList<Double>();
    }

    /**
     * Only the first AD structure that is an iBeacon or an Eddystone is used; if none is present,
     * the result is null. The address and name come from the BluetoothDevice.
     */
    protected @Nullable static ProximiioBeacon getBeaconFromScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        List<ADStructure> adStructures = ADPayloadParser.getInstance().parse(scanRecord);

        for (ADStructure adStructure : adStructures) {
            if (adStructure instanceof IBeacon) {
                IBeacon iBeacon = (IBeacon) adStructure;

                ProximiioBeacon beacon = new ProximiioBeacon(device.getAddress(), rssi, device.getName());
                beacon.beaconType = BeaconType.IBEACON;
                beacon.major = iBeacon.getMajor();
                beacon.minor = iBeacon.getMinor();
                beacon.txPower = iBeacon.getPower();
                UUID iBeaconUUID = iBeacon.getUUID();
                if (iBeaconUUID != null) {
                    // Upper-cased with a fixed locale so it compares equal to
                    // ProximiioBeaconFilter UUIDs, which are upper-cased the same way.
                    beacon.uuid = iBeaconUUID.toString().toUpperCase(Locale.ENGLISH);
                }
                beacon.calculateAccuracy();
                return beacon;
            }

            if (adStructure instanceof Eddystone) {
                Eddystone eddystone = (Eddystone) adStructure;
                ProximiioBeacon beacon = new ProximiioBeacon(device.getAddress(), rssi, device.getName());
                beacon.beaconType = BeaconType.EDDYSTONE;

                // Each frame type fills only its own fields and sets exactly one feature bit. TLM
                // frames carry no TX power and so produce no distance sample, and unrecognised
                // frames leave features at 0.
                switch (eddystone.getFrameType())
                {
                    case UID:
                        EddystoneUID eddystoneUID = (EddystoneUID) eddystone;
                        // Apply the 41 dBm correction to the advertised TX power
                        beacon.txPower = eddystoneUID.getTxPower() - 41;

                        beacon.namespace = eddystoneUID.getNamespaceIdAsString();
                        beacon.instanceID = eddystoneUID.getInstanceIdAsString();
                        beacon.features = FEATURE_UID;

                        break;
                    case TLM:
                        EddystoneTLM eddystoneTLM = (EddystoneTLM) eddystone;
                        beacon.batteryVoltage = eddystoneTLM.getBatteryVoltage();
                        beacon.temperature = eddystoneTLM.getBeaconTemperature();
                        beacon.adCount = eddystoneTLM.getAdvertisementCount();
                        beacon.uptime = eddystoneTLM.getElapsedTime();
                        beacon.features = FEATURE_TLM;

                        break;
                    case URL:
                        EddystoneURL eddystoneURL = (EddystoneURL) eddystone;

                        beacon.txPower = eddystoneURL.getTxPower() - 41;

                        URL url = eddystoneURL.getURL();
                        if (url != null) {
                            beacon.url = url.toString();
                        }
                        beacon.features = FEATURE_URL;

                        break;
                    case EID:
                        EddystoneEID eddystoneEID = (EddystoneEID) eddystone;
                        beacon.txPower = eddystoneEID.getTxPower() - 41;
                        beacon.eid = eddystoneEID.getEIDAsString();
                        beacon.features = FEATURE_EID;

                        break;
                    default:
                        break;
                }

                // hasAccuracy is true here only for UID, URL and EID frames, the frames that set
                // txPower.
                if (beacon.hasAccuracy()) {
                    beacon.calculateAccuracy();
                }
                return beacon;
            }
        }
        return null;
    }

    /**
     * Merges a freshly scanned beacon into this tracked one, copying rssi, proximity and frame
     * fields, then reposts the runnable set by setRunnable.
     */
    protected void update(ProximiioBeacon beacon, long delay) {
        // Copy values from new beacon
        if (beacon.hasAccuracy())
            this.accuracy = beacon.accuracy;

        this.proximity = beacon.proximity;
        this.rssi = beacon.rssi;

        if (this.beaconType == BeaconType.EDDYSTONE) {
            // A scanned beacon carries exactly one feature bit or none, so matching on the whole
            // value selects that frame's fields. With 0, no case matches and only rssi and
            // proximity change. iBeacons take the else branch and refresh only txPower.
            switch (beacon.features) {
                case FEATURE_UID:
                    this.namespace = beacon.namespace;
                    this.instanceID = beacon.instanceID;
                    this.txPower = beacon.txPower;

                    break;
                case FEATURE_TLM:
                    this.batteryVoltage = beacon.batteryVoltage;
                    this.temperature = beacon.temperature;
                    this.adCount = beacon.adCount;
                    this.uptime = beacon.uptime;

                    break;
                case FEATURE_URL:
                    this.txPower = beacon.txPower;
                    this.url = beacon.url;

                    break;
                case FEATURE_EID:
                    this.txPower = beacon.txPower;
                    this.eid = beacon.eid;

                    break;
            }
            // Bits accumulate, so hasFeature reports every frame type seen since this object was
            // created.
            this.features |= beacon.features;
        } else {
            this.txPower = beacon.txPower;
        }

        // A new sample makes the cached mean stale.
        if (hasAccuracy()) {
            // Adds a sample from the new rssi and the current txPower. Clearing the cache makes
            // the next getAccuracy average all samples, including this one.
            calculateAccuracy();
            this.accuracy = null;
        }

        // Removing before posting leaves only the newly posted copy of the runnable pending, so
        // its delay restarts from each sighting.
        handler.removeCallbacks(this.runnable);
        handler.postDelayed(this.runnable, delay);
    }

    protected void clearAccuracies() {
        accuracies.clear();
    }

    protected void updateTime() {
        updatedAt = System.nanoTime();
    }

    /**
     * For example, 2,500,000,000 ns since the last update gives 2,500 ms.
     */
    protected long updateDelta() {
        // Millisecond difference from previous update
        return (System.nanoTime() - updatedAt) / (1000 * 1000);
    }

    @Override
    public boolean equals(Object o) {
        // A ProximiioBeaconFilter counts as equal when its identifiers match this beacon, as
        // decided by the filter's own equals.
        if (o == this) { // check reference equality
            return true;
        } else if (o instanceof ProximiioBeacon && address.equals(((ProximiioBeacon) o).address)) {
            return true;
        } else if (o instanceof ProximiioBeaconFilter && o.equals(this)) {
            return true;
        }

        return false;
    }

    private void calculateAccuracy() {
        double accuracy;
        // Without a non-zero rssi and a non-zero TX power no ratio can be formed, so no sample is
        // added.
        if (rssi == 0 || txPower == null || txPower == 0) {
            return;
        }

        // With both values negative, the ratio is positive. For example, rssi -50 with txPower -59
        // gives 0.847, and 0.847^10 is about 0.19 (IMMEDIATE). rssi -70 gives 1.186, and 0.89976 *
        // 1.186^7.7095 + 0.111 is about 3.46 (NEAR).
        double ratio = (double)rssi / (double)txPower;

        if (ratio < 1.0) {
            accuracy = Math.pow(ratio, 10.0);
        } else {
            accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }

        // Infinite results are dropped so they cannot dominate the mean.
        if (!Double.isInfinite(accuracy)) {
            accuracies.add(accuracy);
        }
    }

    private static Proximity calculateProximity(double accuracy) {
        Proximity proximity;

        // The bands are: below 0 UNKNOWN, from 0 up to 0.5 IMMEDIATE, 0.5 through 4.0 NEAR, and
        // above 4.0 FAR.
        if (accuracy < 0.0) {
            proximity = Proximity.UNKNOWN;
        } else if (accuracy < 0.5) {
            proximity = Proximity.IMMEDIATE;
        } else if (accuracy <= 4.0) {
            proximity = Proximity.NEAR;
        } else {
            proximity = Proximity.FAR;
        }

        return proximity;
    }

    @Override
    public String toString() {
        // Produces, for example, "Input, Beacon (Major: 1, Minor: 2)". The input part is omitted
        // when no input is set, and null fields print as "null".
        String ret = "";
        if (input != null)
            ret += input.getName() + ", ";

        if (beaconType == BeaconType.IBEACON)
            ret += this.name + " (Major: " + this.major + ", Minor: " + this.minor + ")";
        else
            ret += this.name + " (InstanceID: " + this.instanceID + ")";

        return ret;
    }

    /**
     * True for iBeacons and for Eddystones that have seen a UID, URL or EID frame, the frames that
     * carry TX power; a TLM-only Eddystone has none.
     */
    private boolean hasAccuracy() {
        return (beaconType == BeaconType.IBEACON || ((features & (FEATURE_UID | FEATURE_URL | FEATURE_EID)) != 0));
    }
}
