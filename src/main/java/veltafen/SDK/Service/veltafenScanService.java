package veltafen.SDK.Service;

import app.util.DeviceInfo;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.BeaconParser;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.storage.BeaconRecord;
import veltafen.SDK.storage.BeaconStore;
import veltafen.SDK.storage.SqliteBeaconStore;
import veltafen.SDK.util.ApiClient;
import veltafen.SDK.util.AppLogger;
import veltafen.SDK.util.LockingArrayList;
import veltafen.SDK.util.LockingMap;
import veltafen.SDK.util.ServerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class veltafenScanService extends Service {
    private final static String TAG = veltafenScanService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private HealthMonitoring healthMonitoring;
    private RegionMonitoringThread regionMonitoringThread;

    /**
     * Period of the region check and of the idle toggle in continuous mode; HealthMonitoring waits
     * in steps of five times this, 5000 ms.
     */
    public static final long POLL_DELAY_MS = 1000;
    /**
     * 3,600,000 ms; six of these give HealthMonitoring's default interval, and sendScanRecords
     * passes it when asking the store for prohibited records.
     */
    private final long ONE_HOUR_MS = 1000 * 60 * 60;
    boolean scanRequested = false;
    final String healthLogFile = "HEALTH_THREAD_LOG_FILE.txt";

    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    /**
     * onStartCommand switches on the start, stop, update and battery actions;
     * ACTION_DEVICE_DISCOVERED and ACTION_MONITORING_UPDATE are the actions of the local
     * broadcasts this service sends.
     */
    public static final String
            ACTION_DEVICE_DISCOVERED = "gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED",
            ACTION_MONITORING_UPDATE = "gistic.veltafen.SDK.ACTION_MONITORING_UPDATE",
            ACTION_UPDATE_REGIONS = "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",
            ACTION_START_SCANNING = "gistic.veltafen.SDK.ACTION_START_SCANNING",
            ACTION_BATTERY_MONITORING = "gistic.veltafen.SDK.ACTION_BATTERY_MONITORING",
            ACTION_STOP_BATTERY_MONITORING = "gistic.veltafen.SDK.ACTION_STOP_BATTERY_MONITORING",
            ACTION_STOP_SCANNING = "gistic.veltafen.SDK.ACTION_STOP_SCANNING",
            ACTION_UPDATE_SCAN_TIME = "gistic.veltafen.SDK.ACTION_UPDATE_SCAN_TIME";

    /**
     * Keys of the region broadcasts: checkRegions appends a counter starting at 1 to
     * ACTION_EXTRA_LIST for each non-empty beacon list and puts the number of lists under
     * EXTRA_LIST_COUNT; the two NOTIFY keys carry entered and exited regions.
     */
    public static final String ACTION_EXTRA_LIST = "veltafen.SDK.ACTION_EXTRA_LIST";
    public static final String EXTRA_LIST_COUNT = "veltafen.SDK.EXTRA_LIST_COUNT";
    public static final String ACTION_EXTRA_LIST_NOTIFY_REMOVE = "veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_REMOVE";
    public static final String ACTION_EXTRA_LIST_NOTIFY_ADD = "veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_ADD";


    /**
     * Of these, onStartCommand reads the region list, region age, on time and off time extras.
     */
    public static final String
            EXTRA_DEVICE_DISCOVERED_DEVICE = "gistic.veltafen.SDK.EXTRA_DEVICE_DISCOVERED_DEVICE",
            EXTRA_DEVICE_DISCOVERED_SCAN_RECORD = "gistic.veltafen.SDK.EXTRA_DEVICE_DISCOVERED_SCAN_RECORD",
            EXTRA_DEVICE_RSSI = "gistic.veltafen.SDK.EXTRA_DEVICE_RSSI",
            EXTRA_REGION_KEY = "veltafen.SDK.EXTRA_REGION_KEY",
            EXTRA_REGION_AGE_KEY = "veltafen.SDK.EXTRA_REGION_AGE_KEY",
            EXTRA_ON_TIME = "veltafen.SDK.EXTRA_ON_TIME",
            EXTRA_OFF_TIME = "veltafen.SDK.EXTRA_OFF_TIME";


    /**
     * Selects what processDevice does with a parsed advertisement; an EXTRA_SCAN_TYPE of 0, or no
     * extra, keeps the current value.
     */
    private final int SCAN_TYPE_ANY_BEACON = 100;
    private final int SCAN_TYPE_IBEACON = 101;
    private final int SCAN_TYPE_REGION = 102;

    private final String EXTRA_SCAN_TYPE = "sTYPE";

    private int scanType;
    // on time value that means "scan continuously, no off phase"
    private int disabledTime = -1;

    private boolean scanning = false;
    private boolean batteryMonitoringEnabled = false;
    private boolean deviceFound = false;

    /**
     * Latest iBeacon per MAC address for region scanning: scan-result threads write it,
     * removeExpiredBeacons prunes it, and checkRegions reads it. onCreate creates it, so the stop
     * branch in onStartCommand can clear it.
     */
    private LockingMap<String, iBeacon> pendingBeacons;

    /**
     * VeltaFen beacons gathered for battery monitoring, one record per MAC. A flush replaces the
     * field with a fresh map and saves the old one, so a thread that already holds the old map
     * still has a complete batch.
     */
    private LockingMap<String, BeaconRecord> scanRecords = new LockingMap<>();

    /**
     * How long a pending beacon stays after its last sighting before removeExpiredBeacons drops
     * it; onStartCommand can overwrite it from each intent.
     */
    private long regionAgeMs = 30000;
    private long batteryIntervalMs;


    /**
     * Configured regions, set by ACTION_UPDATE_REGIONS or restored from saved state; checkRegions
     * builds one beacon list per entry, in this order.
     */
    private List<Region> regions = new ArrayList<>();
    /**
     * Regions entered and not yet exited; each checkRegions pass refills removedRegions and
     * newlyEnteredRegions from the difference between this list and the regions seen on that pass.
     */
    private LockingArrayList<Region> activeRegions = new LockingArrayList<>();
    private LockingArrayList<Region> removedRegions = new LockingArrayList<>();
    private LockingArrayList<Region> newlyEnteredRegions = new LockingArrayList<>();

    /**
     * Their lengths are set in onCreate; flushTimeout spaces out battery-record flushes in
     * processDevice.
     */
    private Timeout healthTimeout = new Timeout();
    private Timeout pollTimeout = new Timeout();
    private Timeout flushTimeout = new Timeout();

    /**
     * 30 minutes, 1,800,000 ms: the floor for the health interval, and the smallest requested
     * interval that moves the saved wake time.
     */
    final long MIN_BATTERY_INTERVAL_MS = (1000 * 60 * 30);
    final String manufacturer = Build.MANUFACTURER;
    /**
     * Timestamp of each MAC's sighting as last broadcast by checkRegions, so an unchanged pending
     * beacon is not reported twice.
     */
    LockingMap<String, Long> lastSeenTimes = new LockingMap<>();
    private ScanCallback scanCallback;

    /**
     * Null until ACTION_START_SCANNING fills in defaults, ACTION_UPDATE_SCAN_TIME sets them, or a
     * restart loads them; the scan tasks unbox them, so both must be set before a cycle starts.
     */
    private Integer onTimeMs = null;
    private Integer offTimeMs = null;
    private ScanThread scanThread = null;
    /**
     * True from a startScan in the handler cycle until the matching stop; in continuous mode it
     * keeps scanOnTask from starting the scanner again every second.
     */
    private boolean scanPhaseActive = false;

    /**
     * One half of a ping-pong with scanOffTask on the handler. With the non-Samsung defaults it
     * scans for 3000 ms, then scanOffTask stops the scan and waits 1000 ms, giving a 4000 ms
     * period. When onTimeMs equals disabledTime, the scanner is started once and the two tasks
     * just repost each other every POLL_DELAY_MS, so scanning never pauses and a new on time is
     * picked up within a second.
     */
    private Runnable scanOnTask = new Runnable() {
        @Override
        public void run() {
            if (onTimeMs != disabledTime) {
                startScan();
                scanPhaseActive = true;
                AppLogger.infoWithTag("SCAN CYCLE", "Scanning for " + onTimeMs);
                handler.postDelayed(scanOffTask, onTimeMs);
            } else {
                if (scanPhaseActive == false) {
                    startScan();
                    scanPhaseActive = true;
                    AppLogger.infoWithTag("SCAN CYCLE", "Not Scanning for " + offTimeMs);

                }
                handler.postDelayed(scanOffTask, POLL_DELAY_MS);
            }
        }
    };
    /**
     * Ends an on phase and schedules the next one after offTimeMs; in continuous mode it leaves
     * the scanner running and only reposts scanOnTask.
     */
    private Runnable scanOffTask = new Runnable() {
        @Override
        public void run() {
            if (onTimeMs != disabledTime) {
                stopScanning();
                scanPhaseActive = false;
                AppLogger.infoWithTag("SCAN CYCLE", "Not Scanning for " + offTimeMs);
                handler.postDelayed(scanOnTask, offTimeMs);
            } else {
                handler.postDelayed(scanOnTask, POLL_DELAY_MS);
            }
        }
    };
    /**
     * Runs checkRegions on the handler thread once per POLL_DELAY_MS until the handler queue is
     * cleared.
     */
    private final Runnable regionTask = new Runnable() {
        @Override
        public void run() {
                checkRegions();
                handler.postDelayed(this, POLL_DELAY_MS);
        }
    };

    private Handler handler;

    {
        // A Handler built without a Looper binds to the thread that constructs it, which for a
        // service is the main thread, so every task posted here runs there.
        handler = new Handler();
    }

    /**
     * Clears queued tasks first so two cycles never interleave, then starts the on phase at once;
     * region checks are queued only for SCAN_TYPE_REGION, and the first one runs a second later.
     */
    private void startScanCycle() {
        handler.removeCallbacksAndMessages(null);
        handler.post(scanOnTask);
        if (scanType == SCAN_TYPE_REGION) {
            handler.postDelayed(regionTask, POLL_DELAY_MS);
        }
    }

    /**
     * Removing all callbacks also drops regionTask, so region checks end along with the scan.
     */
    private void stopScanCycle() {
        handler.removeCallbacksAndMessages(null);
        stopScanning();
        scanPhaseActive = false;
    }

    /**
     * An interruption is only printed; the sleep simply ends early.
     */
    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each bind returns a new ServiceBinder, whose connect always answers true.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class ServiceBinder extends Binder {
        public boolean connect() {
            return true;
        }
    }

    /**
     * Sets the timeout lengths to 60 s, 1 s and 5 min. None is reset here, so lastResetMs stays 0
     * and the first isTimeout call on each returns true.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        pendingBeacons = new LockingMap<>();

        healthTimeout.setTime(60 * 1000);
        pollTimeout.setTime(POLL_DELAY_MS);
        flushTimeout.setTime(5 * 60 * 1000);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        writeHealthLog("onStartCommand", healthLogFile);
        ScanServiceState LoadState = ScanServiceState.getServiceState(getApplicationContext());

        // The system passes a null intent when it restarts a sticky service it had killed, so
        // scanning and battery monitoring are rebuilt here from saved state instead of from an
        // action.
        if (intent == null) {
            AppLogger.infoWithTag("HealthMonitoring", "Service Restarted");
            String lmsg = "Loading state :Scanning:" + LoadState.isScanning() + " :ScanType:" + LoadState.getScanType() + " :BatteryMonitoring:" + LoadState.isBatteryMonitoring()
                    + " :BatteryMonitoring Interval:" + LoadState.getBatteryMonitoringInterval();
            AppLogger.infoWithTag("HealthMonitoring", lmsg);
            writeHealthLog(lmsg, healthLogFile);

            regions = LoadState.getRegions();
            scanType = LoadState.getScanType();
            regionAgeMs = LoadState.getRegionAge();

            onTimeMs = LoadState.getOnTime();
            offTimeMs = LoadState.getOffTime();
            // initialize must run before startScanCycle so that the scanner and callback exist
            // when scanOnTask calls startScan.
            if (LoadState.isScanning()) {

                scanning = true;
                initialize();
                startScanCycle();
            }
            // Restores the health thread with the saved interval; the thread reads its saved wake
            // time itself.
            if (LoadState.isBatteryMonitoring()) {
                initialize();
                batteryMonitoringEnabled = true;
                if (healthMonitoring == null) {
                    healthMonitoring = new HealthMonitoring();
                    long intervalMs = LoadState.getBatteryMonitoringInterval();
                    batteryIntervalMs = intervalMs;
                    // setSleepTime clamps the interval to at least MIN_BATTERY_INTERVAL_MS.
                    intervalMs = healthMonitoring.setSleepTime(intervalMs);
                    healthMonitoring.start();

                    AppLogger.infoWithTag("HealthMonitoring", "Thread Started");
                    writeHealthLog("HealthMonitoring Thread Started", healthLogFile);

                } else {
                    long intervalMs = LoadState.getBatteryMonitoringInterval();
                    batteryIntervalMs = intervalMs;
                    intervalMs = healthMonitoring.setSleepTime(intervalMs);
                    AppLogger.infoWithTag("HealthMonitoring", "Thread Already running");
                    writeHealthLog("HealthMonitoring Thread Already running", healthLogFile);
                }
            }
            // Nothing is saved on this path, since the state was just read from storage.
            return super.onStartCommand(intent, flags, startId);
        }

        int stype = intent.getIntExtra(EXTRA_SCAN_TYPE, 0);
        if (stype != 0)
            scanType = stype;

        // A missing extra yields the 30000 default, so any intent without it resets the age to 30
        // s and saves that; only an explicit 0 keeps the current age.
        long time = intent.getLongExtra(EXTRA_REGION_AGE_KEY, 30000L);
        if (time != 0) {
            regionAgeMs = time;
            LoadState.setRegionAge(time);
        }


        String action = intent.getAction();
        // The scan type and any age change above are stored by the single saveServiceState call
        // after the switch.
        LoadState.setScanType(scanType);


        switch (action) {
            case ACTION_UPDATE_REGIONS:
                Bundle bundle = intent.getExtras();
                regions = (List<Region>) bundle.getSerializable(EXTRA_REGION_KEY);
                LoadState.setRegions(regions);
                break;
            case ACTION_START_SCANNING:
                // A repeated start is ignored, so a running cycle is not restarted and its times
                // are kept.
                if (scanning)
                    break;
                if (onTimeMs == null)
                    onTimeMs = getDefaultOnTime();
                if (offTimeMs == null)
                    offTimeMs = getDefaultOffTime();

                LoadState.setOnTime(onTimeMs);
                LoadState.setOffTime(offTimeMs);
                LoadState.setScanning(true);
                scanning = true;
                scanRequested = true;

                initialize();
                handler.removeCallbacksAndMessages(null);
                startScanCycle();
                break;
            case ACTION_BATTERY_MONITORING:
                initialize();

                batteryMonitoringEnabled = true;
                // The default interval is 360 minutes, 21,600,000 ms.
                long intervalMs = intent.getLongExtra("hr", 360 * 60 * 1000);
                batteryIntervalMs = intervalMs;

                AppLogger.infoWithTag("HealthMonitoring", "ACTION_START_BATTERY_MONITORING Time=" + intervalMs);
                LoadState.setBatteryMonitoring(true);

                // The wake time moves to now plus the interval only when the interval is at least
                // 30 minutes and differs from the saved one. Example: with 6 h saved, a 2 h
                // request sets the wake time two hours ahead; repeating the 2 h request leaves it
                // alone.
                if (intervalMs >= MIN_BATTERY_INTERVAL_MS && intervalMs != LoadState.getBatteryMonitoringInterval()) {
                    LoadState.setAwokenTime(System.currentTimeMillis() + intervalMs);
                }

                // Only one monitoring thread exists; a later request only changes its interval,
                // and the clamped value is what gets saved.
                if (healthMonitoring == null) {

                    AppLogger.infoWithTag("HealthMonitoring", "Thread Started");
                    healthMonitoring = new HealthMonitoring();
                    intervalMs = healthMonitoring.setSleepTime(intervalMs);
                    healthMonitoring.start();

                    LoadState.setBatteryMonitoringInterval(intervalMs);
                } else {
                    AppLogger.infoWithTag("HealthMonitoring", "Thread Already running");
                    intervalMs = healthMonitoring.setSleepTime(intervalMs);
                    LoadState.setBatteryMonitoringInterval(intervalMs);

                }
                break;
            case ACTION_STOP_BATTERY_MONITORING:
                batteryMonitoringEnabled = false;
                LoadState.setBatteryMonitoring(false);
                // With no monitoring thread and no scan, the service has nothing left to do and
                // stops itself; otherwise stopMonitoring only clears the running flag and the
                // thread leaves its loop later.
                if (healthMonitoring == null) {
                    if (!scanning)
                        stopSelf();
                } else {
                    healthMonitoring.stopMonitoring();
                    healthMonitoring = null;
                }
                break;
            case ACTION_STOP_SCANNING:
                AppLogger.infoWithTag("SERVICE_ACTION", "ACTION_STOP_SCANNING");
                stopScanCycle();
                LoadState.setScanning(false);
                scanning = false;
                scanRequested = false;
                if (regionMonitoringThread != null) {

                    regionMonitoringThread.stopThread();
                }
                // After this clear, the next scan starts with no region counted as entered, and no
                // exit is broadcast for the regions dropped here.
                pendingBeacons.clear();
                activeRegions.clear();
                // The live map is swapped for an empty one on this thread; the old map is saved
                // and uploaded on a worker thread because sendScanRecords does database and
                // network work.
                if (batteryMonitoringEnabled) {
                    final LockingMap<String, BeaconRecord> stoppedRecords = scanRecords;
                    scanRecords = new LockingMap<>();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BeaconStore con = SqliteBeaconStore.create(getApplicationContext());
                            con.saveScanRecords(stoppedRecords.values());
                            sendScanRecords();
                        }
                    }).start();

                }

                break;
            case ACTION_UPDATE_SCAN_TIME:
                // Only the fields and saved state change; the handler tasks read onTimeMs and
                // offTimeMs each time they run, so a running cycle picks up the new times at its
                // next phase. Missing extras fall back to the device defaults.
                onTimeMs = intent.getIntExtra(EXTRA_ON_TIME, getDefaultOnTime());
                offTimeMs = intent.getIntExtra(EXTRA_OFF_TIME, getDefaultOffTime());
                LoadState.setOnTime(onTimeMs);
                LoadState.setOffTime(offTimeMs);
                break;

        }
        // All changes made above reach storage in this one write.
        ScanServiceState.saveServiceState(LoadState, getApplicationContext());

        AppLogger.infoWithTag("DebugOnStart", "OnStartCommand size=" + regions.size() + " Scanning=" + scanning);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Off time for the handler cycle: 0 on Samsung devices and 1000 ms elsewhere; the check
     * matches three casings of the manufacturer name.
     */
    private int getDefaultOffTime() {
        if (manufacturer.contains("Samsung") ||
                manufacturer.contains("samsung") ||
                manufacturer.contains("SAMSUNG")
                ) {
            return 0;
        } else
            return 1000;
    }

    /**
     * On time: disabledTime on Samsung, which makes the cycle scan continuously, and 3000 ms
     * elsewhere.
     */
    private int getDefaultOnTime() {
        if (manufacturer.contains("Samsung") ||
                manufacturer.contains("samsung") ||
                manufacturer.contains("SAMSUNG")
                ) {
            return disabledTime;
        } else
            return 3000;
    }

    /**
     * On Lollipop and later this builds a low-latency scanner, and the ScanCallback on the first
     * call only, so that a running scan can still be stopped with it; below that it only fetches
     * the manager and adapter once. It returns false only on the older path when either is
     * unavailable.
     */
    public boolean initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = scanSettingsBuilder.build();
            leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            if (scanCallback == null) scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    processScanResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {


                }
            };
            return true;
        } else {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }
            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                    return false;
                }
            }
            Log.d(TAG, "Initialzed scanner.");
            return true;
        }
    }

    /**
     * bluetoothManager is set only in the pre-Lollipop branch of initialize, so on newer devices
     * this returns false.
     */
    protected boolean isBluetoothEnabled()

    {
        return bluetoothManager != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * && binds tighter than ||, so this is true when the legacy adapter is on and the device has
     * BLE, or whenever leScanner exists; after initialize on Lollipop and later, only the
     * leScanner case can hold.
     */
    protected boolean isScannerAvailable() {
        return isBluetoothEnabled() && hasBleFeature() || leScanner != null;
    }

    protected boolean hasBleFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * Entry point for the legacy path: it sets deviceFound for the scan loops that watch it and
     * parses on a fresh thread, so the Bluetooth callback returns at once.
     */
    private void onDeviceFound(BluetoothDevice device, byte[] scanRecord, int rssi) {
        assert device != null : "Device should not be null.";
        deviceFound = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                processDevice(device, scanRecord, rssi);


            }
        }).start();

    }

    /**
     * Parses one advertisement, records VeltaFen beacons for battery monitoring, then acts by scan
     * type: broadcast any beacon, broadcast iBeacons only, or queue iBeacons for region checks.
     */
    private void processDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);


        iBeacon b = null;
        AnyBeacon a = null;
        // BeaconParser's type label drives both steps below: "VeltaFen iBeacon" feeds battery
        // records, and both iBeacon labels pass the iBeacon and region filters.
        String type = BeaconParser.detectBeaconType(scanRecord);
        if (type.equals("VeltaFen iBeacon")) {
            if (batteryMonitoringEnabled) {
                iBeacon b2 = BeaconParser.createIBeacon(device, rssi, scanRecord, type);
                // Keyed by MAC, so a beacon heard many times keeps only its latest record until
                // the next flush.
                if (b2 != null)
                    scanRecords.put(b2.getMacAddress(), new BeaconRecord(b2));

                // isTimeout resets its own clock when it fires, so records are flushed to the
                // store at most once per five minutes; the map is replaced before saving so the
                // flushed records are not saved twice and new ones go to the new map.
                if (flushTimeout.isTimeout()) {

                    AppLogger.infoWithTag("DbDebug", "Inserting Scan records actibve scan count = " + scanRecords.size());
                    flushTimeout.reset();
                    LockingMap<String, BeaconRecord> flushedRecords = scanRecords;
                    scanRecords = new LockingMap<>();
                    BeaconStore con = SqliteBeaconStore.create(getApplicationContext());
                    con.saveScanRecords(flushedRecords.values());
                }
            }
        }
        // A scanType that matches no case does nothing further.
        switch (scanType) {
            case SCAN_TYPE_ANY_BEACON:
                a = BeaconParser.createAnyBeacon(device, rssi, scanRecord, type);
                intent.putExtra("dev", a);

                broadcast(intent);
                break;
            case SCAN_TYPE_IBEACON:
                if (type.equals("VeltaFen iBeacon") || type.equals("Other iBeacon")) {
                    b = BeaconParser.createIBeacon(device, rssi, scanRecord, type);
                    intent.putExtra("dev", b);
                    broadcast(intent);
                }
                break;
            case SCAN_TYPE_REGION:

                if (type.equals("VeltaFen iBeacon") || type.equals("Other iBeacon")) {
                    b = BeaconParser.createIBeacon(device, rssi, scanRecord, type);
                    AppLogger.infoWithTag("RegionDebug", "SCAN_I_BEACON_LIST");
                    // A null parse result drops the advertisement before anything is queued.
                    if (b == null) {
                        AppLogger.infoWithTag("RegionDebug", "beacon null and type = " + type);
                        return;
                    }
                    // Replaces any earlier entry for the same MAC, so checkRegions sees one
                    // current sighting per beacon.
                    pendingBeacons.putSafe(b.getMacAddress(), b);
                    AppLogger.infoWithTag("RegionDebug", "beacon !null" + "added to list");
                }
                break;
        }

    }

    /**
     * One region pass. It drops stale pending beacons, broadcasts per-region lists of the beacons
     * heard since the last pass, then compares the regions that have any pending beacon with
     * activeRegions and broadcasts enters and exits. It runs on the handler thread through
     * regionTask while scan-result threads keep adding to pendingBeacons.
     */
    private void checkRegions() {
        removeExpiredBeacons();
        newlyEnteredRegions.clear();
        removedRegions.clear();
        Intent i = new Intent(ACTION_DEVICE_DISCOVERED);


        // index walks the regions in step with lists, so lists[k] belongs to regions.get(k).
        int index = 0;
        ArrayList[] lists = new ArrayList[regions.size()]; // one list of beacons per region
        for (int x = 0; x < lists.length; x++) {
            lists[x] = new ArrayList<iBeacon>();
        }

        final LockingMap<String, iBeacon> allNewBeacons = new LockingMap<>();

        // A beacon is new when its MAC is unknown or its getTimeMillis differs from the value
        // stored on the last pass. New values are recorded in lastSeenTimes, so a beacon that is
        // not heard again is broadcast only once, even while it stays pending.
        final Collection<iBeacon> beacons = pendingBeacons.values();
        for (iBeacon ibcn : beacons) {


            if (lastSeenTimes.containsKey(ibcn.getMacAddress())) {
                if (lastSeenTimes.get(ibcn.getMacAddress()) == ibcn.getTimeMillis())
                    continue;

            }
            allNewBeacons.put(ibcn.getMacAddress(), ibcn);
            lastSeenTimes.put(ibcn.getMacAddress(), ibcn.getTimeMillis());
        }

        Collection<iBeacon> newlySeenBeacons = allNewBeacons.values();
        int listcount = 0;
        // Each new beacon is copied once for every region it matches, with that region attached,
        // so a beacon inside two regions appears in both lists.
        for (iBeacon ibcn : newlySeenBeacons) {
            index = 0;

            for (Region region : regions) {

                if (ibcn.matches(region)) {

                    lists[index].add(
                            new iBeacon(ibcn.getUUID(), ibcn.getName(), ibcn.getMacAddress(),
                                    ibcn.getMajor(), ibcn.getMinor(), ibcn.getMeasuredPower(), ibcn.getRssi(),
                                    ibcn.getDevice(), ibcn.getType(), ibcn.getscanRecord(),
                                    ibcn.getbatteryVoltage(), ibcn.isConnectable(), region)
                    );
                }

                index++;
            }
        }

        // Keys are numbered by non-empty list, not by region index. Example: with regions A, B and
        // C and beacons only in A and C, the keys end in 1 (A) and 2 (C) and the count is 2; a
        // receiver finds the region through each beacon's getRegion.
        for (ArrayList<iBeacon> list : lists) {

            if (list.size() > 0) {
                listcount++;
                i.putParcelableArrayListExtra(ACTION_EXTRA_LIST + listcount, list);
                AppLogger.infoWithTag("RegionDebug", "Brodcasted with KEY :" + ACTION_EXTRA_LIST + listcount);
                AppLogger.infoWithTag("RegionDebug", "Brodcasted :" + list.get(0).getRegion().getName());
            }
        }
        // No discovery broadcast is sent when no new beacon matched a region.
        if (listcount > 0) {
            i.putExtra(EXTRA_LIST_COUNT, listcount);
            AppLogger.infoWithTag("RegionDebug", "List Count=" + listcount);
            broadcast(i);
        }
        // For enter and exit, every pending beacon counts, not only the new ones, so a region
        // stays entered until its last beacon ages out after regionAgeMs.
        i = new Intent(ACTION_MONITORING_UPDATE);

        ArrayList<Region> currentRegions = new ArrayList<>();
        LockingMap<String, Region> uniqueRegions = new LockingMap<>();

        // Regions are deduplicated by one key joining name, UUID, major and minor, so several
        // beacons in the same region yield it once.
        for (iBeacon ibcn : pendingBeacons.values()) {
            index = 0;

            for (Region region : regions) {

                if (ibcn.matches(region)) {
                    uniqueRegions.put(region.getName() + region.getUuid() + region.getMajor() + region.getMinor(), region);
                }
            }
        }
        currentRegions = new ArrayList<>(uniqueRegions.values());
        AppLogger.infoWithTag("RegionMonitoring", "cURRENT regions = " + currentRegions.size());
        // Entered means seen now but not in activeRegions; exited, below, means in activeRegions
        // but not seen now. Example: active {A} and current {B} add B as entered and move A to
        // removed, and one update carries both lists.
        for (Region r : currentRegions) {
            if (findRegionIndex(r, activeRegions) == -1) {
                activeRegions.add(r);
                newlyEnteredRegions.add(r);
                AppLogger.infoWithTag("RegionMonitoringBroadcast", "regionsEntered added");

            }
        }
        AppLogger.infoWithTag("RegionMonitoringBroadcast", "regionsEntered size = " + activeRegions.size());

        // Matching goes through findRegionIndex, which compares fields, not object identity.
        for (int it3 = 0; it3 < activeRegions.size(); it3++) {
            Region r = activeRegions.get(it3);
            if (findRegionIndex(r, currentRegions) == -1) {
                // Removing by index shifts the next element down to it3, so it3 steps back.
                activeRegions.remove(it3--);
                removedRegions.add(r);
                AppLogger.infoWithTag("RegionMonitoringBroadcast", "notifyRemoved");

            }
        }

        // The monitoring update is sent only when something changed, and each list is added only
        // when it is non-empty.
        if (newlyEnteredRegions.size() > 0 || removedRegions.size() > 0) {
            AppLogger.infoWithTag("RegionMonitoringBroadcast", "Update Available");
            Bundle bundle = new Bundle();
            if (newlyEnteredRegions.size() > 0) {
                bundle.putSerializable(ACTION_EXTRA_LIST_NOTIFY_ADD, newlyEnteredRegions);
                AppLogger.infoWithTag("RegionMonitoringBroadcast", "notifyEnter size = " + newlyEnteredRegions.size());
            }
            if (removedRegions.size() > 0) {
                bundle.putSerializable(ACTION_EXTRA_LIST_NOTIFY_REMOVE, removedRegions);
                AppLogger.infoWithTag("RegionMonitoringBroadcast", "notifyRemoved size = " + removedRegions.size());
            }
            i.putExtras(bundle);
            broadcast(i);
        }


    }

    /**
     * Returns the index of the first region whose UUID, major, minor and name all equal the given
     * one's, or -1. A field counts as equal when both values are null or equals holds, so null is
     * a value of its own and not a wildcard: a region with a null major never matches one with
     * major 5.
     */
    private int findRegionIndex(Region region, List<Region> regions) {

        int ret = -1;

        for (int itr = 0; itr < regions.size(); itr++) {
            Region r = regions.get(itr);
            boolean match = true;
            if (
                    (!(r.getUuid() == null && region.getUuid() == null) && (r.getUuid() == null || !r.getUuid().equals(region.getUuid()))) ||
                            (!(r.getMajor() == null && region.getMajor() == null) && (r.getMajor() == null || !r.getMajor().equals(region.getMajor()))) ||
                            (!(r.getMinor() == null && region.getMinor() == null) && (r.getMinor() == null || !r.getMinor().equals(region.getMinor()))) ||
                            (!(r.getName() == null && region.getName() == null) && (r.getName() == null || !r.getName().equals(region.getName())))
                    )
                match = false;
            if (match) {
                ret = itr;
                break;
            }

        }
        AppLogger.infoWithTag("RegionMonitoringBroadcast", "regionExists = " + ret);
        return ret;
    }

    /**
     * The same field-by-field match over an array, without the log line.
     */
    private int findRegionIndex(Region region, Region[] regions) {

        int ret = -1;

        for (int itr = 0; itr < regions.length; itr++) {
            Region r = regions[itr];
            boolean match = true;
            if (
                    (!(r.getUuid() == null && region.getUuid() == null) && (r.getUuid() == null || !r.getUuid().equals(region.getUuid()))) ||
                            (!(r.getMajor() == null && region.getMajor() == null) && (r.getMajor() == null || !r.getMajor().equals(region.getMajor()))) ||
                            (!(r.getMinor() == null && region.getMinor() == null) && (r.getMinor() == null || !r.getMinor().equals(region.getMinor()))) ||
                            (!(r.getName() == null && region.getName() == null) && (r.getName() == null || !r.getName().equals(region.getName())))
                    )
                match = false;
            if (match) {
                ret = itr;
                break;
            }

        }

        return ret;
    }

    /**
     * Local broadcasts reach only receivers registered inside this app's process.
     */
    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Callback for the pre-Lollipop scan; onDestroy sets it to null.
     */
    BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    onDeviceFound(device, scanRecord, rssi);
                }
            };

    /**
     * Pre-Lollipop start using leScanCallback; it returns without scanning when isScannerAvailable
     * is false.
     */
    public void startScanOLD() {
        if (!isScannerAvailable()) {
            return;
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            Log.d(TAG, "BluetoothAdapter is null.");
        }
    }


    /**
     * Lollipop and later: starts leScanner with the settings and callback that initialize built.
     */
    public void startScanNewAPI() {
        if (!isScannerAvailable()) {
            return;
        }
        if (leScanner != null) {
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            Log.d(TAG, "mLEScanner is null.");
        }
    }

    /**
     * Lollipop-path counterpart of onDeviceFound: each result is parsed on its own thread, and
     * deviceFound is left untouched.
     */
    private void processScanResult(ScanResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processDevice(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }
        }).start();
    }

    /**
     * Any exception from the stop call is printed and swallowed, so callers such as scanOffTask
     * and onDestroy carry on.
     */
    private void stopScanOld() {
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                Log.d(TAG, "FromService StopLE");
            } else {
                Log.d(TAG, "BluetoothAdapter is null.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are swallowed here in the same way as in stopScanOld.
     */
    private void stopScanNewAPI() {
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
                Log.d(TAG, "FromService StopLE New");
            } else {
                Log.d(TAG, "mLEScanner is null.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the found flag and sets scanning, the flag the thread loops below run under.
     */
    void resetScanState() {
        deviceFound = false;
        scanning = true;
    }

    /**
     * Thread form of the on/off cycle, looping while scanning is true. In continuous mode it
     * starts the scan once and checks every second: it goes back to the top of scanLoop when
     * onTimeMs changes, and stops the scan and returns when scanning turns false. Otherwise each
     * round scans for onTimeMs, stops, and waits for offTimeMs.
     */
    public void startScanCycleThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanLoop:
                while (scanning) {
                    try {
                        AppLogger.infoWithTag("SCAN CYCLE", "Thread " + " started ");
                        if (onTimeMs == disabledTime) {
                            startScan();
                            while (true) {
                                if (onTimeMs != disabledTime) {
                                    continue scanLoop;
                                }
                                sleepMs(1000);
                                AppLogger.infoWithTag("SCAN CYCLE", "ACTIVE FOR " + onTimeMs + "ms id=");
                                if (!scanning) {
                                    break;
                                }
                            }
                            stopScanning();
                            AppLogger.infoWithTag("SCAN CYCLE", "Thread " + " stopped ");
                            return;
                        } else {
                            startScan();
                            AppLogger.infoWithTag("SCAN CYCLE", "ACTIVE FOR " + onTimeMs + "ms id=");
                            if (!scanning) {
                                stopScanning();
                                return;
                            }
                            sleepMs(onTimeMs);
                            stopScanning();

                            AppLogger.infoWithTag("SCAN CYCLE", "NOT  FOR " + offTimeMs + "ms id=");
                            if (!scanning) {
                                stopScanning();
                                return;
                            }
                            sleepMs(offTimeMs);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopScanning();
                AppLogger.infoWithTag("SCAN CYCLE", "scanThread" + " stopped ");
            }
        }).start();
    }

    /**
     * Creates the ScanThread on the first call and then starts it; the thread reads onTimeMs and
     * offTimeMs itself.
     */
    void startScanThread(int onTime, int offTime) {
        if (scanThread == null)
            scanThread = new ScanThread();
        scanThread.start();
    }

    /**
     * Restarts the scan every round: stop, pause 1000 ms, then scan for delay ms, until scanning
     * is false. deviceFound, which only the legacy callback sets, is cleared after each round.
     */
    void startBeaconScanLoop(int delay) {
        Timeout Timeout30s = new Timeout();
        Timeout30s.setTime(30 * 1000);
        Timeout30s.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startScan();
                sleepMs(delay);
                while (scanning) {

                    stopScanning();
                    sleepMs(1000);
                    startScan();
                    sleepMs(delay);
                    if (deviceFound) {
                        Timeout30s.reset();
                    } else {
                        if (Timeout30s.isTimeout()) {
                            Timeout30s.reset();
                        }
                    }
                    deviceFound = false;
                }
                stopScanning();
            }
        }).start();
    }

    /**
     * Watchdog that checks every 5 s whether onDeviceFound fired. When nothing was heard, it
     * restarts the scan with a 200 ms gap, or with a 500 ms gap and a fresh 30 s window once that
     * window has passed; any sighting restarts the window. Example: with continuous silence, the
     * checks at 5, 10, 15 s and so on do short restarts until the first check after 30 s does the
     * long one.
     */
    void startScanWatchdog() {
        Timeout Timeout30s = new Timeout();
        Timeout30s.setTime(30 * 1000);
        Timeout30s.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startScan();
                sleepMs(5000);

                while (scanning) {

                    if (!deviceFound) {
                        if (Timeout30s.isTimeout()) {
                            AppLogger.infoWithTag("BLE_SCAN_B", "reset");
                            stopScanning();
                            sleepMs(500);
                            startScan();
                            Timeout30s.reset();
                        } else {
                            stopScanning();
                            sleepMs(200);
                            startScan();
                        }
                    } else {
                        Timeout30s.reset();
                    }
                    deviceFound = false;
                    sleepMs(5000);
                }
                stopScanning();
            }
        }).start();
    }


    /**
     * Picks the API by SDK level, matching the branches of initialize.
     */
    private void stopScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopScanNewAPI();
        } else {
            stopScanOld();
        }
    }

    /**
     * Same split as stopScanning, so a scan started here is stopped with the matching API.
     */
    public void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanNewAPI();
        } else {
            startScanOLD();
        }
    }

    /**
     * Stops the cycle and the scanner and tells the health thread to end; that thread may still be
     * sleeping toward its wake time.
     */
    @Override
    public void onDestroy() {
        AppLogger.infoWithTag("OnDestory", "stopScan();");
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        stopScanning();
        if (healthMonitoring != null)
            healthMonitoring.stopMonitoring();
        bluetoothAdapter = null;
        leScanCallback = null;

        stopSelf();
        super.onDestroy();
    }

    /**
     * Turns the adapter off and on with 500 ms pauses, blocking the caller for at least a second.
     */
    private void resetBluetooth() {

        disableBluetooth();
        sleepMs(500);
        enableBluetooth();
        AppLogger.infoWithTag(TAG, "BluetoothReset");
        sleepMs(500);
    }

    /**
     * This and the two methods below fall back to the default adapter when the field is unset,
     * which also makes that adapter available to the legacy scan calls.
     */
    private void enableBluetooth() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    private boolean isAdapterEnabled() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    private void disableBluetooth() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled())
            bluetoothAdapter.disable();
    }

    /**
     * A beacon expires once now is past its getTimeMillis plus regionAgeMs. Example: a beacon
     * heard at t with regionAgeMs of 30000 is removed on the first check after t + 30000.
     */
    private void removeExpiredBeacons() {
        for (iBeacon b : pendingBeacons.values()) {
            if (System.currentTimeMillis() > (b.getTimeMillis()) + regionAgeMs)
                pendingBeacons.removeSafe(b.getMacAddress());
        }
    }

    /**
     * Thread alternative that runs checkRegions every POLL_DELAY_MS while running is true;
     * exceptions are printed so that one failed pass does not end the loop.
     */
    class RegionMonitoringThread extends Thread {
        boolean running = false;

        @Override
        public void run() {
            AppLogger.infoWithTag("RegionMonitoring123", "Thread Start");
            while (running) {
                try {
                    checkRegions();
                    Thread.sleep(POLL_DELAY_MS);

                    AppLogger.infoWithTag("RegionMonitoring123", "Loop End");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppLogger.infoWithTag("RegionMonitoring123", "Thread End");
        }


        /**
         * The loop ends after its current pass, up to POLL_DELAY_MS later.
         */
        public void stopThread() {
            running = false;
        }

        /**
         * running is set before the thread starts, so the loop condition already holds when run
         * begins.
         */
        @Override
        public void start() {
            running = true;
            super.start();
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Elapsed-time check against the wall clock: setTime sets the window length and reset starts a
     * window now.
     */
    private class Timeout {
        long timeoutMs = 0;
        long lastResetMs = 0;

        public void setTime(long ms) {
            timeoutMs = ms;
        }

        public void reset() {
            lastResetMs = System.currentTimeMillis();
        }

        /**
         * True once more than timeoutMs has passed since the last reset; it also restarts the
         * window, so it fires at most once per window. While lastResetMs is still 0, the first
         * call returns true.
         */
        public boolean isTimeout() {
            long currentTime = System.currentTimeMillis();
            if (currentTime > (lastResetMs + timeoutMs)) {
                lastResetMs = currentTime;
                return true;
            }
            return false;
        }
    }

    private void writeHealthLog(String msg, String FileName) {
        if (!AppLogger.enabled)
            return;
    }

    /**
     * Uploads stored beacon records. It drops any record whose MAC the store lists as prohibited,
     * posts the rest as one JSON body, and on success marks them prohibited and deletes them by
     * id. It does database and network work and is called from worker threads.
     */
    private void sendScanRecords() {

        BeaconStore operations = SqliteBeaconStore.create(getApplicationContext());
        // Called with ONE_HOUR_MS; the result is keyed by MAC address.
        LockingMap<String, BeaconRecord> prohibated = operations.getProhibitedRecords(ONE_HOUR_MS);
        AppLogger.infoWithTag("DbDebug", "Inserting Prohibated records" + prohibated.size());
        // This local shadows the field: it holds records read from the store, not the live map.
        LockingMap<String, BeaconRecord> scanRecords = operations.getScanRecords();
        AppLogger.infoWithTag("DbDebug", "Total Scan records" + scanRecords.size());
        for (BeaconRecord model : scanRecords.values()) {
            if (prohibated.containsKey(model.getMacAddress()))
                scanRecords.removeSafe(model.getMacAddress());
        }
        AppLogger.infoWithTag("DbDebug", "Total Scan records after removal to send" + scanRecords.size());
        writeHealthLog("Sending " + scanRecords.size() + " beacons", healthLogFile);
        if (scanRecords.size() > 0) {
            JSONArray topostJO = null;
            Gson gsonObj = new Gson();
            // Gson writes the records as a JSON array string, which is parsed back so it can sit
            // inside a JSONObject as device_health next to device_name.
            String json = gsonObj.toJson(scanRecords.values());
            try {
                topostJO = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (topostJO != null) {
                ApiClient postReq = new ApiClient();
                JSONObject jo = new JSONObject();

                try {
                    jo.put("device_name", DeviceInfo.getDeviceName());
                    jo.put("device_health", topostJO);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppLogger.errorWithTag("DbDebug", "Build Failed! JSONException:" + e.getMessage());
                    writeHealthLog("Send Failed exception: " + e.getMessage(), healthLogFile);
                    return;
                }
                ApiClient.ApiResult rsp = postReq.registerDevice(ServerConfig.postHealthUrl, jo);
                // A responseCode of 1 counts as success.
                if (rsp.responseCode == 1) {
                    writeHealthLog("Records Sent = " + scanRecords.size(), healthLogFile);
                    AppLogger.infoWithTag("DbDebug", "Total Scan records sent" + scanRecords.size());
                    // The sent records become prohibited, then their ids are deleted from the scan
                    // records.
                    operations.saveProhibitedRecords(scanRecords.values());
                    List<Long> ids = new ArrayList<>();
                    for (BeaconRecord mo : scanRecords.values())
                        ids.add(mo.getRecordId());
                    if (ids.size() > 0) {
                        AppLogger.infoWithTag("DbDebug", "deleting sent records " + ids.size());
                        operations.deleteScanRecords(ids);
                    }

                } else {
                    // On failure the records are written to the store again for a later attempt.
                    AppLogger.infoWithTag("DbDebug", "POST Failed ERROR:" + rsp.responseCode);
                    writeHealthLog("Send Failed response code: " + rsp.responseCode, healthLogFile);
                    operations.saveScanRecords(scanRecords.values());
                }
            }
        }
    }


    /**
     * Thread version of the on/off cycle with the same steps as startScanCycleThread, logging its
     * thread id; its loop runs on the service's scanning flag.
     */
    class ScanThread extends Thread {

        boolean stopRequested = false;

        public void stopThread() {
            stopRequested = true;
        }

        @Override
        public void run() {
            scanLoop:
            while (scanning) {
                try {
                    AppLogger.infoWithTag("SCAN CYCLE", "Thread " + getId() + " started ");
                    if (onTimeMs == disabledTime) {
                        startScan();
                        while (true) {
                            if (onTimeMs != disabledTime) {
                                continue scanLoop;
                            }
                            sleepMs(1000);
                            AppLogger.infoWithTag("SCAN CYCLE", "ACTIVE FOR " + onTimeMs + "ms id=" + getId());
                            if (!scanning) {
                                break;
                            }
                        }
                        stopScanning();
                        AppLogger.infoWithTag("SCAN CYCLE", "Thread " + getId() + " stopped ");
                        return;
                    } else {
                        startScan();
                        AppLogger.infoWithTag("SCAN CYCLE", "ACTIVE FOR " + onTimeMs + "ms id=" + getId());
                        if (!scanning) {
                            stopScanning();
                            return;
                        }
                        sleepMs(onTimeMs);
                        stopScanning();

                        AppLogger.infoWithTag("SCAN CYCLE", "NOT  FOR " + offTimeMs + "ms id=" + getId());
                        if (!scanning) {
                            stopScanning();
                            return;
                        }
                        sleepMs(offTimeMs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stopScanning();
            AppLogger.infoWithTag("SCAN CYCLE", "scanThread stopped " + getId());
        }
    }


    /**
     * Battery-monitoring worker. While no scan runs, it waits until a wake time kept in
     * ScanServiceState, so the schedule survives restarts, then runs a 10 s legacy scan into
     * healthRecords, saves the records and calls sendScanRecords. While scanning is on, a pass
     * does none of this.
     */
    class HealthMonitoring extends Thread {
        boolean running = true;
        /**
         * Six hours by default; setSleepTime replaces it.
         */
        long sleepTimeMs = ONE_HOUR_MS * 6;

        private LockingMap<String, BeaconRecord> healthRecords = new LockingMap<>();

        public void stopMonitoring() {
            AppLogger.infoWithTag("HealthMonitoring", "isRunning=false;");
            running = false;
        }

        /**
         * Clamps to MIN_BATTERY_INTERVAL_MS and returns the value used. Example: 10 minutes
         * becomes 1,800,000 ms, while 2 hours stays 2 hours.
         */
        public long setSleepTime(long ms) {
            if (ms < MIN_BATTERY_INTERVAL_MS)
                sleepTimeMs = MIN_BATTERY_INTERVAL_MS;
            else
                sleepTimeMs = ms;
            return sleepTimeMs;
        }

        @Override
        public void run() {
            // Called once, outside the loop, since a second Looper.prepare on the same thread
            // throws.
            Looper.prepare();
            while (running) {

                AppLogger.infoWithTag("HealthMonitoringThread", "Start");
                if (!scanning) {
                    // A fresh map for each pass, so each upload holds only that pass's sightings.
                    healthRecords = new LockingMap<>();
                    ScanServiceState LoadState = ScanServiceState.getServiceState(getApplicationContext());
                    long loadedAvokenTime = LoadState.getAwokenTime();

                    // A wake time already in the past is pushed to now plus sleepTimeMs and saved;
                    // a future one, such as one set by onStartCommand, is kept. Example: with 6 h,
                    // the thread waits 21,600,000 ms, in 4320 sleeps of 5000 ms.
                    if (System.currentTimeMillis() > loadedAvokenTime) {
                        AppLogger.infoWithTag("HealthMonitoringThread", "loadedAvokenTime < current");
                        loadedAvokenTime = System.currentTimeMillis() + sleepTimeMs;

                        LoadState.setAwokenTime(loadedAvokenTime);
                    }
                    ScanServiceState.saveServiceState(LoadState, getApplicationContext());
                    long sleepTime = loadedAvokenTime - System.currentTimeMillis();

                    AppLogger.infoWithTag("HealthMonitoringThread", "Sleeping for " + sleepTime);
                    writeHealthLog("HealthMonitoringThread Sleeping for " + sleepTime, healthLogFile);

                    writeHealthLog("Sleep Start", healthLogFile);
                    // This wait checks only the clock, so a stopMonitoring call or a scan start
                    // during it is noticed only after the wake time, by the check below.
                    while (System.currentTimeMillis() < loadedAvokenTime) {
                        writeHealthLog("While delay " + POLL_DELAY_MS, healthLogFile);
                        sleepFor(POLL_DELAY_MS * 5);
                    }
                    writeHealthLog("Sleep END", healthLogFile);
                    AppLogger.infoWithTag("HealthMonitoringThread", "Awoken");
                    writeHealthLog("HealthMonitoringThread Awoken", healthLogFile);
                    // Skips the scan when monitoring was stopped or a scan started during the
                    // wait.
                    if (!scanning && running) {

                        // Bluetooth is turned on only if it was off, and turned off again
                        // afterwards, so the adapter ends in the state it was found in.
                        boolean enabled = isAdapterEnabled();
                        if (!enabled) {
                            enableBluetooth();
                        }

                        sleepFor(500);
                        startScan();
                        sleepFor(10000);
                        stopScan();

                        if (!enabled) {
                            disableBluetooth();
                        }

                        AppLogger.infoWithTag("HealthMonitoringThread", "ListSize: " + healthRecords.size());

                        // The records are saved before sendScanRecords reads the store, so this
                        // pass's sightings are part of the upload.
                        BeaconStore operations = SqliteBeaconStore.create(getApplicationContext());
                        operations.saveScanRecords(healthRecords.values());
                        AppLogger.infoWithTag("DbDebug", "Inserting Scan records" + healthRecords.size());

                        writeHealthLog("Beacons found = " + healthRecords.size(), healthLogFile);

                        sendScanRecords();
                    } else {
                        AppLogger.infoWithTag("HealthMonitoringThread", "Exit 1");
                    }
                } else {
                    AppLogger.infoWithTag("HealthMonitoringThread", "Exit due to Active scanning");
                }

                AppLogger.infoWithTag("HealthMonitoringThread", "loop Finish");
            }
            AppLogger.infoWithTag("HealthMonitoringThread", "Thread Finish");
        }

        public boolean isRunning() {
            return running;
        }


        /**
         * Keeps only VeltaFen iBeacons, one record per MAC.
         */
        BluetoothAdapter.LeScanCallback healthScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                        AppLogger.infoWithTag(TAG, "Health Monitoring " + device.getName() + " " + device.getAddress());

                        String type = BeaconParser.detectBeaconType(scanRecord);
                        if (type.equals("VeltaFen iBeacon")) {
                            iBeacon ib = BeaconParser.createIBeacon(device, rssi, scanRecord, type);
                            if (ib != null)
                                healthRecords.putSafe(ib.getMacAddress(), new BeaconRecord(ib));
                        }
                    }
                };

        private void sleepFor(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Legacy scan on the service's bluetoothAdapter with healthScanCallback, separate from the
         * main callbacks; it returns without scanning when isScannerAvailable is false or the
         * adapter field is unset.
         */
        public void startScan() {
            if (!isScannerAvailable()) {
                return;
            }
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(healthScanCallback);
            } else {
                Log.d(TAG, "BluetoothAdapter is null.");
            }
        }

        /**
         * Stops with the same callback that startScan used.
         */
        public void stopScan() {

            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(healthScanCallback);
            } else {
                Log.d(TAG, "BluetoothAdapter is null.");
            }
        }
    }
}
