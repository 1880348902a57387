/*
 * Scans for Bluetooth LE beacons on API 18 and newer, keeps a set of the beacons in range, and
 * reports them to the owning service. Nothing is scanned until the location-permission callback
 * succeeds or the Bluetooth-on broadcast arrives; both set scanning and start runBluetoothScan.
 * Each sighting goes through scanResult, which matches beacons by device address and raises FOUND,
 * UPDATED, RE_UPDATED or LOST through beaconAction. beaconAction links beacons to inputs, stamps
 * them in scanBeacons and sends the service messages. Timed runnables on one Handler close each
 * scan cycle and call service.evaluateBeacons, and after enough empty cycles they switch the scan
 * timings into power save.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class ProximiioBeaconScan {
    private static final String TAG = "ProximiioBeaconScan";

    private ProximiioService service;
    private ProximiioDatabase proximiioDatabase;
    /**
     * False below API 18 or when the device lacks FEATURE_BLUETOOTH_LE; the constructor then
     * returns before setting anything else, so the public methods must keep their early return on
     * it.
     */
    private boolean supportsBLE;
    /**
     * True while the scanRunnable/halfScanRunnable pair that runBluetoothScan posted is still
     * live, so a restart from setPowerSave or a retry cannot post a second pair.
     */
    private boolean cycleTimersPosted;
    /**
     * Set by the location callback or the STATE_ON broadcast, and cleared on Bluetooth off or
     * destroy; scanResult drops results while it is false, and scanRunnable only reschedules while
     * it is true.
     */
    private boolean scanning;
    /**
     * While true, scanRunnable never counts down toward power save.
     */
    private boolean forced;
    private boolean powerSave;
    /**
     * Stops requestedProximiio from sending REQUEST_BLUETOOTH again until bluetoothRequestResult
     * clears it.
     */
    private boolean askedForBluetooth;
    @Nullable
    private BluetoothLeScanner bluetoothLeScanner;
    @Nullable
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private Handler handler;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    /**
     * Registered beacons of an enabled type, each mapped to the System.nanoTime of its last
     * recorded sighting; its key set is what the service evaluates each cycle.
     */
    private HashMap<ProximiioBeacon, Long> scanBeacons;
    /**
     * Every beacon being tracked, including ones without FEATURE_UID or without an input;
     * scanResult looks entries up by device address.
     */
    private HashSet<ProximiioBeacon> beacons;
    private BroadcastReceiver bluetoothReceiver;
    private ProximiioLocationPermissions.LocationCallback locationCallback;
    private ProximiioLocationPermissions locationPermissions;
    private ProximiioNetwork proximiioNetwork;

    private Runnable scanRunnable;
    private Runnable halfScanRunnable;
    private Runnable bluetoothScanRunnable;

    /**
     * Counts down empty scan cycles; reaching zero enters power save, and any cycle with sightings
     * resets it to POWER_SAVE_CYCLES_TRIGGER.
     */
    private int blePowerSaveCounter;

    private int scanDuration;
    private int scanInterval;

    private int beaconTimeout;
    private int beaconValid;

    /**
     * Milliseconds a scanBeacons entry survives in removeOldSamples.
     */
    private static final int SAMPLE_LIFETIME = 4000;

    /**
     * Timings in milliseconds: scan length, pause between scans (used only below API 21), beacon
     * timeout and the minimum gap between UPDATED events, for normal and power-save mode.
     */
    private static final int BLE_SCAN = 4000;
    private static final int BLE_PAUSE = 2000;
    private static final int BLE_TIMEOUT = 24000;
    private static final int BLE_VALID = 4000;
    private static final int BLE_POWER_SAVE_SCAN = 4000;
    private static final int BLE_POWER_SAVE_PAUSE = 12000;
    private static final int BLE_POWER_SAVE_TIMEOUT = 64000;
    private static final int BLE_POWER_SAVE_VALID = 4000;
    /**
     * With normal timings on API 21+, a cycle is 4000 ms, so 14 empty cycles are about 56 s
     * without sightings; below API 21 a cycle is 4000 + 2000 ms, giving about 84 s.
     */
    private static final int POWER_SAVE_CYCLES_TRIGGER = 14;
    private static final int RETRY_SCAN = 5000;

    /**
     * RE_UPDATED is a sighting within beaconValid of the last UPDATED; it refreshes scanBeacons
     * but sends no message.
     */
    private enum eventType {
        FOUND,
        UPDATED,
        LOST,
        RE_UPDATED
    }

    /**
     * Gives a new input to at most one beacon: the first in the set that has no input and whose
     * filter matches. No event is raised here; the beacon is stamped into scanBeacons on its next
     * sighting.
     */
    protected void inputAdded(ProximiioInput input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!supportsBLE) return;

            for (ProximiioBeacon beacon : beacons) {
                if (beacon.getInput() == null && input.getFilter().equals(beacon)) {
                    beacon.setInput(input);
                    return;
                }
            }
        }
    }

    /**
     * Deletion path: the beacon holding this input gets LOST with INPUT_REMOVED, which removes it
     * from scanBeacons and sends no message, and the input is not offered to other beacons.
     */
    protected void inputRemoved(ProximiioInput input) {
        inputChanged(input, true);
    }

    protected boolean inputChanged(ProximiioInput input) {
        return inputChanged(input, false);
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean inputChanged(ProximiioInput input, boolean deleted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!supportsBLE) return false;

            // Returns true only when a beacon lost this input. If the filter still matches,
            // nothing changes. Unless deleted, an input that no beacon holds, or that a beacon
            // just lost, goes on to inputAdded, as its filter may match another beacon in range.
            for (ProximiioBeacon beacon : beacons) {
                if (beacon.getInput() == input) {
                    if (!deleted && input.getFilter().equals(beacon)) {
                        return false;
                    }
                    beaconAction(beacon, eventType.LOST, ProximiioBeacon.LostReason.INPUT_REMOVED);
                    beacon.setInput(null);
                    if (!deleted) inputAdded(input);
                    return true;
                }
            }
            if (!deleted) inputAdded(input);
        }
        return false;
    }

    /**
     * Must run at most once, since unregisterReceiver fails for a receiver that is not registered.
     */
    protected void destroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!supportsBLE) return;

            locationPermissions.removeCallback(locationCallback);
            context.unregisterReceiver(bluetoothReceiver);

            if (scanning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(scanCallback);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }

            // Each tracked beacon is reported LOST with SCAN_STOP, which skips the geofence check
            // but still calls service.lostBeacon and sends the lost message.
            for (ProximiioBeacon beacon : beacons) {
                beacon.removeRunnable();
                beaconAction(beacon, eventType.LOST, ProximiioBeacon.LostReason.SCAN_STOP);
            }

            beacons.clear();
            scanning = false;
            // Clears every pending runnable on this handler, including cycle timers and scan
            // retries.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Only on API 23+, and only while the adapter is neither on nor turning on, asks the app once
     * to enable Bluetooth.
     */
    protected void requestedProximiio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getBluetoothOK() && !askedForBluetooth) {
            askedForBluetooth = true;
            service.sendMessage(Proximiio.REQUEST_BLUETOOTH);
        }
    }

    protected void bluetoothRequestResult() {
        askedForBluetooth = false;
    }

    /**
     * Turning forced on leaves power save at once; turning it off does not re-enter power save,
     * which waits for scanRunnable to count 14 empty cycles.
     */
    protected void setForced(boolean forced) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!supportsBLE) return;
            this.forced = forced;
            if (forced && powerSave) setPowerSave(false);
        }
    }

    protected ProximiioBeaconScan(final ProximiioService service, Context context, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions permissions, ProximiioDatabase database) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.supportsBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (!supportsBLE) return;

            this.context = context;
            this.proximiioNetwork = proximiioNetwork;

            // Starting from true makes the setPowerSave(false) call below actually change state
            // and load the normal timings: 4000 ms scan, 2000 ms pause, 24000 ms timeout, 4000 ms
            // valid. scanning is still false, so no scan restarts.
            this.powerSave = true;

            this.handler = new Handler();

            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            this.beacons = new HashSet<>();
            this.scanBeacons = new HashMap<>();

            this.service = service;
            this.locationPermissions = permissions;
            this.proximiioDatabase = database;

            blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;

            setPowerSave(false);

            // Pre-Lollipop results are posted to the handler before reaching scanResult.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanResult(bluetoothDevice, rssi, scanRecord);
                        }
                    });
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21+ results go straight to scanResult; results without a scan record are
                // dropped.
                scanCallback = new ScanCallback() {
                    @RequiresApi(api = 21)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        ScanRecord scanRecord = result.getScanRecord();
                        if (scanRecord != null) {
                            scanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        // Clearing cycleTimersPosted and the pending cycle timers lets the retried
                        // runBluetoothScan post a fresh cycle.
                        cycleTimersPosted = false;
                        handler.removeCallbacks(scanRunnable);
                        handler.removeCallbacks(halfScanRunnable);
                        delayBluetoothScan();
                    }
                };
            }

            bluetoothScanRunnable = new Runnable() {
                @Override
                public void run() {
                    runBluetoothScan();
                }
            };

            // Ends a scan cycle: updates the power-save counter, prunes and evaluates samples,
            // then schedules the next cycle.
            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    // Below API 21 each cycle is a separate scan, so it is stopped here and
                    // restarted after the pause.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }

                    // Checked before removeOldSamples runs, so on API 21+ emptiness reflects the
                    // entries left after the midpoint pruning plus any sightings since.
                    if (scanBeacons.isEmpty()) {
                        if (!powerSave && !forced) {
                            blePowerSaveCounter--;
                            if (blePowerSaveCounter <= 0) {
                                setPowerSave(true);
                                service.clearLastBeacon();
                            }
                        }
                    } else {
                        blePowerSaveCounter = POWER_SAVE_CYCLES_TRIGGER;
                        if (powerSave) setPowerSave(false);
                    }

                    // The false flag marks the end-of-cycle evaluation; halfScanRunnable passes
                    // true at the midpoint.
                    removeOldSamples();
                    service.evaluateBeacons(scanBeacons.keySet(), false);

                    // On API 21+ entries are kept across cycles and aged out only by
                    // removeOldSamples.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        scanBeacons.clear();
                    }

                    for (ProximiioBeacon beacon : beacons) {
                        beacon.clearAccuracies();
                    }

                    // On API 21+ the scanner keeps running and the timers repost themselves:
                    // midpoint at 2000 ms, next end at 4000 ms. Below 21, cycleTimersPosted is
                    // reset so the restart after scanInterval posts a fresh pair.
                    if (scanning) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            handler.postDelayed(halfScanRunnable, (long) (scanDuration * 0.5f));
                            handler.postDelayed(this, scanDuration);
                        } else {
                            cycleTimersPosted = false;
                            handler.postDelayed(bluetoothScanRunnable, scanInterval);
                        }
                    }
                }
            };

            halfScanRunnable = new Runnable() {
                @Override
                public void run() {
                    removeOldSamples();
                    service.evaluateBeacons(scanBeacons.keySet(), true);
                }
            };

            // Needs service, assigned above, because it may send a message.
            requestedProximiio();

            // A successful location request starts scanning once, unless the adapter is off or
            // turning off.
            locationCallback = new ProximiioLocationPermissions.LocationCallback() {
                @Override
                public void locationRequestSuccess(@NonNull GoogleApiClient client) {
                    if (scanning || !getBluetoothOK()) return;
                    scanning = true;
                    runBluetoothScan();
                }

                @Nullable
                @Override
                public LocationRequest getLocationRequest() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_LOW_POWER);
                    } else {
                        return null;
                    }
                }

                @Override
                public boolean needsBluetooth() {
                    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
                }
            };

            permissions.addCallback(locationCallback);

            bluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // STATE_ON starts scanning after 150 ms if it is not already running; turning
                    // off or off cancels every timer and resets cycleTimersPosted, so the next
                    // start posts a fresh cycle.
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                if (!scanning) {
                                    scanning = true;
                                    handler.postDelayed(bluetoothScanRunnable, 150);
                                }
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                            case BluetoothAdapter.STATE_OFF:
                                scanning = false;
                                cycleTimersPosted = false;
                                handler.removeCallbacks(bluetoothScanRunnable);
                                handler.removeCallbacks(scanRunnable);
                                handler.removeCallbacks(halfScanRunnable);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothLeScanner != null) {
                                    try {
                                        // stopScan throws IllegalStateException once the adapter
                                        // is no longer on, which is the state this branch runs in.
                                        bluetoothLeScanner.stopScan(scanCallback);
                                    } catch (IllegalStateException ignored) {
                                    }
                                }
                                break;
                        }
                    }
                }
            };

            context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * API 21+ only: drops entries whose last sighting is more than SAMPLE_LIFETIME ago. Example:
     * an age of 4,500,000,000 ns gives 4500 ms and is removed; exactly 4000 ms is kept.
     */
    private void removeOldSamples() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Iterator<Map.Entry<ProximiioBeacon, Long>> it = scanBeacons.entrySet().iterator();
            long time = System.nanoTime();
            while (it.hasNext()) {
                Map.Entry<ProximiioBeacon, Long> next = it.next();
                if (next.getValue() == null) continue;
                if (((time - next.getValue()) / 1000000) > SAMPLE_LIFETIME) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Finds the known beacon by address with a linear scan; a scan record that getBeaconFromScan
     * cannot turn into a beacon is ignored even for a known device.
     */
    private void scanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!scanning) return;

        ProximiioBeacon beacon = null;
        for (ProximiioBeacon b : beacons) {
            if (b.getAddress().equals(device.getAddress())) {
                beacon = b;
                break;
            }
        }

        ProximiioBeacon newBeacon = ProximiioBeacon.getBeaconFromScan(device, rssi, scanRecord);

        if (newBeacon == null) return;

        if (beacon != null) {
            // FEATURE_UID gates all events. Sightings before it holds are kept in beacons without
            // any event, and FOUND is raised the first time it holds after an update.
            if (beacon.hasFeature(ProximiioBeacon.FEATURE_UID)) {
                beacon.update(newBeacon, beaconTimeout);

                // beaconValid is 4000 ms in both modes, so UPDATED messages come at most that
                // often per beacon; sightings in between become RE_UPDATED.
                if (beacon.updateDelta() > beaconValid) {
                    beacon.updateTime();
                    beaconAction(beacon, eventType.UPDATED);
                } else {
                    beaconAction(beacon, eventType.RE_UPDATED);
                }
            } else {
                beacon.update(newBeacon, beaconTimeout);
                if (beacon.hasFeature(ProximiioBeacon.FEATURE_UID)) {
                    foundBeacon(beacon);
                }
            }
        } else {
            // New beacons are tracked at once, but get no FOUND and no timeout runnable until
            // FEATURE_UID holds.
            beacons.add(newBeacon);
            if (newBeacon.hasFeature(ProximiioBeacon.FEATURE_UID)) {
                foundBeacon(newBeacon);
            }
        }
    }

    /**
     * Hands the beacon a runnable with the beaconTimeout current at this call (24000 ms normally,
     * 64000 ms in power save); that runnable raises LOST with TIMED_OUT and then drops the beacon
     * from beacons.
     */
    private void foundBeacon(final ProximiioBeacon beacon) {
        beacon.updateTime();
        beaconAction(beacon, eventType.FOUND);
        beacon.setRunnable(new Runnable() {
            @Override
            public void run() {
                beaconAction(beacon, eventType.LOST);
                beacons.remove(beacon);
            }
        }, beaconTimeout);
    }

    /**
     * Does nothing when the state is unchanged. On API 21+ a running scan is restarted so the new
     * scan mode applies. The cycle timers are not posted again, because cycleTimersPosted is
     * already true.
     */
    private void setPowerSave(boolean state) {
        if (powerSave != state) {
            powerSave = state;

            if (powerSave) {
                scanDuration = BLE_POWER_SAVE_SCAN;
                scanInterval = BLE_POWER_SAVE_PAUSE;
                beaconTimeout = BLE_POWER_SAVE_TIMEOUT;
                beaconValid = BLE_POWER_SAVE_VALID;
            } else {
                scanDuration = BLE_SCAN;
                scanInterval = BLE_PAUSE;
                beaconTimeout = BLE_TIMEOUT;
                beaconValid = BLE_VALID;
            }

            // Example: entering power save during an API 21+ scan stops it and restarts it with
            // SCAN_MODE_LOW_POWER.
            if (scanning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
                runBluetoothScan();
            }
        }
    }

    /**
     * Beacons whose type the new application disables get LOST with APPLICATION_CHANGE: registered
     * ones reach service.lostBeacon and the geofence check, and no lost message is sent. They stay
     * in beacons and keep their input.
     */
    protected void setApplication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!supportsBLE) return;

            for (ProximiioBeacon beacon : beacons) {
                if (!enabledType(beacon)) {
                    beaconAction(beacon, eventType.LOST, ProximiioBeacon.LostReason.APPLICATION_CHANGE);
                }
            }
        }
    }

    /**
     * Also true when BLE is unsupported or there is no adapter, so callers hold back only when an
     * adapter is present and off or turning off.
     */
    private boolean getBluetoothOK() {
        return !supportsBLE || (bluetoothAdapter == null || bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }

    /**
     * Lazily fetches the adapter and, on API 21+, the scanner; any failure to start retries after
     * RETRY_SCAN through delayBluetoothScan.
     */
    private void runBluetoothScan() {
        if (!scanning || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        if (bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && supportsBLE && bluetoothLeScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothLeScanner == null) {
                delayBluetoothScan();
                return;
            }

            ScanSettings settings = new ScanSettings.Builder().setScanMode(powerSave ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // A null filter list reports every advertiser; matching is done later by address and
            // input filters.
            bluetoothLeScanner.startScan(null, settings, scanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // startLeScan returns false when the scan could not start.
            if (bluetoothAdapter == null || !bluetoothAdapter.startLeScan(leScanCallback)) {
                delayBluetoothScan();
                return;
            }
        }

        // Example: a first start with normal timings posts halfScanRunnable at 2000 ms and
        // scanRunnable at 4000 ms.
        if (!cycleTimersPosted) {
            handler.postDelayed(scanRunnable, scanDuration);
            handler.postDelayed(halfScanRunnable, (long) (scanDuration * 0.5f));
            cycleTimersPosted = true;
        }
    }

    /**
     * scanning stays true during the wait; if it turns false, runBluetoothScan returns without
     * scanning.
     */
    private void delayBluetoothScan() {
        Log.e(TAG, "Error starting Bluetooth scan!");
        handler.postDelayed(bluetoothScanRunnable, RETRY_SCAN);
    }

    /**
     * TIMED_OUT is the reason for the LOST raised by foundBeacon's timeout runnable.
     */
    private void beaconAction(ProximiioBeacon beacon, eventType event) {
        beaconAction(beacon, event, ProximiioBeacon.LostReason.TIMED_OUT);
    }

    private void beaconAction(ProximiioBeacon beacon, eventType event, ProximiioBeacon.LostReason reason) {
        boolean registeredBeacon = beacon.getInput() != null;

        // An input is looked up only on FOUND; a beacon that matches none stays unregistered until
        // inputAdded assigns one.
        if (event == eventType.FOUND && !registeredBeacon) {
            beacon.setInput(inputForBeacon(beacon));
            registeredBeacon = beacon.getInput() != null;
        }

        // Unregistered beacons skip scanBeacons, telemetry, geofences and lostBeacon; they only
        // get a message.
        if (registeredBeacon) {
            if (event != eventType.LOST) {
                if (enabledType(beacon)) {
                    scanBeacons.put(beacon, System.nanoTime());
                }
            }

            // Telemetry goes out once per beacon object, the first time a registered Eddystone
            // beacon with TLM raises any event.
            if (beacon.getBeaconType() == ProximiioBeacon.BeaconType.EDDYSTONE &&
                    beacon.hasFeature(ProximiioBeacon.FEATURE_TLM) &&
                    !beacon.hasSentTelemetry()) {
                beacon.setSentTelemetry(true);
                proximiioNetwork.telemetry(beacon);
            }

            if (event == eventType.LOST) {
                if (reason == ProximiioBeacon.LostReason.INPUT_REMOVED) {
                    scanBeacons.remove(beacon);
                }

                // SCAN_STOP losses from destroy skip geofence exits; other reasons check them only
                // when an application is set and uses neither native positioning nor IndoorAtlas.
                if (reason != ProximiioBeacon.LostReason.SCAN_STOP) {
                    if (service.currentApplication != null && !service.currentApplication.isNativePositioning() && !service.currentApplication.isIndoorAtlas()) {
                        checkGeofences(beacon);
                    }
                }

                service.lostBeacon(beacon);
            }
        }

        // RE_UPDATED refreshes the scanBeacons stamp above but stays silent.
        if (event != eventType.RE_UPDATED) {
            sendBeaconMessage(beacon, event, reason, registeredBeacon);
        }
    }

    /**
     * Beacons with an input use FOUND_REGISTERED_BEACON and LOST_REGISTERED_BEACON, and those
     * without use FOUND_BEACON and LOST_BEACON. Losses caused by
     * APPLICATION_CHANGE or INPUT_REMOVED send no message.
     */
    private void sendBeaconMessage(ProximiioBeacon beacon, eventType event, ProximiioBeacon.LostReason reason, boolean registeredBeacon) {
        if (event == eventType.FOUND || event == eventType.UPDATED) {
            service.sendMessage(
                    registeredBeacon ? Proximiio.FOUND_REGISTERED_BEACON : Proximiio.FOUND_BEACON,
                    beacon);
        } else if (reason != ProximiioBeacon.LostReason.APPLICATION_CHANGE && reason != ProximiioBeacon.LostReason.INPUT_REMOVED){
            service.sendMessage(
                    registeredBeacon ? Proximiio.LOST_REGISTERED_BEACON : Proximiio.LOST_BEACON,
                    beacon);
        }
    }

    /**
     * False when no application is set, so no beacon is stamped into scanBeacons until one exists.
     */
    private boolean enabledType(ProximiioBeacon beacon) {
        if (service.currentApplication != null &&
                ((beacon.getBeaconType() == ProximiioBeacon.BeaconType.EDDYSTONE && service.currentApplication.isEddystones()) ||
                        (beacon.getBeaconType() == ProximiioBeacon.BeaconType.IBEACON && service.currentApplication.isIBeacons()))) {
            return true;
        }
        return false;
    }

    @Nullable
    private ProximiioInput inputForBeacon(ProximiioBeacon beacon) {
        for (ProximiioInput input : service.filters) {
            if (input.getFilter().equals(beacon)) {
                return input;
            }
        }
        return null;
    }

    /**
     * Exits every entered geofence only when no other tracked beacon holds an input. On a timeout
     * the lost beacon is still in beacons here, which is why it is skipped.
     */
    private void checkGeofences(ProximiioBeacon ignoreBeacon) {
        boolean foundAnother = false;

        for (ProximiioBeacon beacon : beacons) {
            if (beacon == ignoreBeacon) continue;
            if (beacon.getInput() != null) {
                foundAnother = true;
                break;
            }
        }

        if (!foundAnother) {
            for (ProximiioNetworkObject object : service.geofences) {
                ProximiioGeofence geofence = (ProximiioGeofence) object;
                if (geofence.isEntered()) {
                    // For INPUT_REMOVED the input is cleared only after beaconAction returns, so
                    // it is still set during this check.
                    if (ignoreBeacon.getInput() != null) {
                        Long dwellTime = proximiioNetwork.geofenceEvent(
                                ignoreBeacon.getInput().getLat(),
                                ignoreBeacon.getInput().getLon(),
                                ignoreBeacon.getAccuracy(),
                                geofence,
                                ignoreBeacon.getInput(),
                                ProximiioNetwork.GeofenceEvent.EXIT,
                                ProximiioNetwork.GeofenceEventType.BEACON
                        );

                        // The GEOFENCE_EXIT payload is the geofence and the dwell time returned by
                        // the exit event.
                        service.sendMessage(Proximiio.GEOFENCE_EXIT, new Object[]{geofence, dwellTime});

                        service.geofencesEntered.remove(geofence);
                    } else {
                        Log.e(TAG, "Registered Beacon didn't have an input! WTF!");
                    }

                    // Runs for every entered geofence on either branch, so the geofence is marked
                    // as left even when no exit event was sent.
                    geofence.setEntered(false, proximiioDatabase);
                }
            }
        }
    }

}
