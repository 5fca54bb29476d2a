/*
 * Tests scanning through the device manager and the scan service against simulated advertisers:
 * plain scans, iBeacon scans, region monitoring, on/off scan timing, and battery monitoring that
 * stores Veltafen beacon records and uploads them to a local backend. addBeacons sets up one
 * Veltafen iBeacon, one other iBeacon and one non-iBeacon device, and tests re-advertise inside
 * await loops so the scanner sees them whenever it starts. Scanning is judged from the shadow
 * scanner's registered callbacks, and service intents reach the service through host.deliver.
 */
package veltafen.SDK.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.util.DeviceInfo;
import standin.Backend;
import standin.Beacons;
import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.Beacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.SdkTest;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.storage.SqliteBeaconStore;
import veltafen.SDK.util.ServerConfig;

public class ScanJobsTest extends SdkTest {
	static final String VF_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0", OTHER_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	static final String VF = "C0:00:00:00:00:01", OTHER = "C0:00:00:00:00:02", PLAIN = "C0:00:00:00:00:03";
	static final long HALF_HOUR = 30 * 60 * 1000L;

	/**
	 * Keyed by address, so repeated reports of a beacon overwrite rather than grow the map.
	 */
	private final Map<String, iBeacon> iBeacons = new ConcurrentHashMap<>();

	private final VeltafenDeviceManager.iBeaconListener iBeaconListener = new VeltafenDeviceManager.iBeaconListener() {
		public void oniBeaconFound(iBeacon beacon) {
			iBeacons.put(beacon.getMacAddress(), beacon);
		}

		public void onError(int errorCode) {
			calls.add("error " + errorCode);
		}
	};

	/**
	 * Battery byte 200 on the Veltafen beacon gives the 2.82 V asserted below; the last argument
	 * is the RSSI each scan reports.
	 */
	private void addBeacons() {
		beacons.add(VF, "VF-1", Beacons.veltafenRecord(VF_UUID, 1, 2, -59, 200, 0x42), -60);
		beacons.add(OTHER, "Other", Beacons.iBeaconRecord(OTHER_UUID, 3, 4, -65), -70);
		beacons.add(PLAIN, "Watch", Beacons.plainRecord("Watch"), -80);
	}

	private boolean scanning() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		// Scanning counts as on while any scan callback is registered with the shadow scanner.
		return !shadowOf(scanner).getScanCallbacks().isEmpty();
	}

	@Test
	public void anyBeaconScanReportsEveryAdvertiser() {
		addBeacons();
		Map<String, AnyBeacon> found = new ConcurrentHashMap<>();
		VeltafenDeviceManager.getInstance(app).startAllBeaconScan(new VeltafenDeviceManager.AnyBeaconListener() {
			public void onAnyBeaconFound(AnyBeacon beacon) {
				found.put(beacon.getMacAddress(), beacon);
			}

			public void onError(int errorCode) {
				fail();
			}
		});
		// Advertising is repeated on each poll so beacons are seen whenever the scan starts.
		await(() -> {
			beacons.advertise();
			return found.size() == 3;
		});
		AnyBeacon vf = found.get(VF), plain = found.get(PLAIN);
		assertEquals("VF-1", vf.getName());
		assertEquals(-60, vf.getRssi());
		// The found beacon keeps the raw record and its classified type.
		assertEquals(Beacon.BEACON_TYPE_VELTAFEN_IBEACON, vf.getType());
		assertArrayEquals(Beacons.veltafenRecord(VF_UUID, 1, 2, -59, 200, 0x42), vf.getscanRecord());
		assertEquals(Beacon.BEACON_TYPE_OTHER_IBEACON, found.get(OTHER).getType());
		assertEquals(Beacon.BEACON_TYPE_AnyBeacon, plain.getType());
		assertEquals("Watch", plain.getName());
	}

	@Test
	public void scanErrorsAreReported() {
		VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(app);
		// BLE missing, then Bluetooth off: each start reports its error and no scan is started.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		manager.startiBeaconScan(iBeaconListener);
		manager.stopScan();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		manager.startiBeaconScan(iBeaconListener);
		assertEquals(List.of("error " + VeltafenDeviceManager.ERROR_BLE_UNSUPPORTED, "error " + VeltafenDeviceManager.ERROR_BLUETOOTH_OFF), calls);
		// runUntil staying false for 100 ms shows no scan callback was registered.
		assertFalse(host.runUntil(this::scanning, 100));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager.stopScan();
		manager.startiBeaconScan(iBeaconListener);
		// A plain scan while an iBeacon scan runs throws, so the null listener is never used.
		try {
			manager.startAllBeaconScan(null);
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("stop ibeacon scan first", expected.getMessage());
		}
	}

	@Test
	public void iBeaconScanReportsIBeaconsOnly() {
		addBeacons();
		VeltafenDeviceManager.getInstance(app).startiBeaconScan(iBeaconListener);
		await(() -> {
			beacons.advertise();
			// Two, not three: the plain device is not an iBeacon and is not reported.
			return iBeacons.size() == 2;
		});
		iBeacon vf = iBeacons.get(VF), other = iBeacons.get(OTHER);
		assertEquals(VF_UUID, vf.getUUID());
		assertEquals(List.of(1, 2, -59, -60), List.of(vf.getMajor(), vf.getMinor(), vf.getMeasuredPower(), vf.getRssi()));
		// Only the Veltafen beacon carries battery data; the other iBeacon reports −1 and is not
		// connectable.
		assertEquals(2.82, vf.getbatteryVoltage(), 0);
		assertTrue(vf.isConnectable());
		assertEquals(OTHER_UUID, other.getUUID());
		assertEquals(List.of(3, 4, -65), List.of(other.getMajor(), other.getMinor(), other.getMeasuredPower()));
		assertEquals(-1, other.getbatteryVoltage(), 0);
		assertFalse(other.isConnectable());
	}

	@Test
	public void regionMonitoringReportsBeaconsEnterAndExit() throws Exception {
		addBeacons();
		// The office region names the Veltafen UUID in upper case, so matching must ignore case;
		// hall pins the other beacon's major and minor.
		Region office = new Region("office", VF_UUID.toUpperCase(), null, null), hall = new Region("hall", OTHER_UUID, 3, 4);
		Map<String, Collection<iBeacon>> inRegion = new ConcurrentHashMap<>();
		VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(app);
		manager.startiBeaconScan(new VeltafenDeviceManager.IBeaconsInRegionListner() {
			public void IBeaconsInRegion(Collection<iBeacon> found, Region region) {
				inRegion.put(region.getName(), found);
			}

			public void didExitRegion(Region region) {
				calls.add("exit " + region.getName());
			}

			public void didEnterRegion(Region region) {
				calls.add("enter " + region.getName());
			}

			public void onError(int errorCode) {
				fail();
			}
		}, office, 1);
		await(() -> {
			beacons.advertise();
			// The main looper is advanced a second each turn so the monitoring timers run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return called("enter office");
		});
		iBeacon seen = inRegion.get("office").iterator().next();
		// The reported beacon carries the region it matched.
		assertEquals(List.of(VF, office), List.of(seen.getMacAddress(), seen.getRegion()));
		assertEquals(List.of("enter office"), calls);

		// Advertising stops here, so advancing time alone leads to the exit.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return called("exit office");
		});

		// Hall is added before office is removed; after the switch only hall is reported and
		// office gets no further callbacks.
		manager.addRegion(hall);
		manager.removeRegion(office);
		inRegion.clear();
		await(() -> {
			beacons.advertise();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return called("enter hall");
		});
		assertEquals(OTHER, inRegion.get("hall").iterator().next().getMacAddress());
		assertNull(inRegion.get("office"));
		assertEquals(List.of("enter office", "exit office", "enter hall"), calls);
	}

	@Test
	public void stopScanTimesAndRestart() {
		addBeacons();
		VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(app);
		manager.startiBeaconScan(iBeaconListener);
		await(this::scanning);
		// Sets 2000 ms on and 500 ms off; the service receives the intent only through
		// host.deliver.
		app.startService(new Intent(app, veltafenScanService.class).setAction(veltafenScanService.ACTION_UPDATE_SCAN_TIME)
				.putExtra(veltafenScanService.EXTRA_ON_TIME, 2000).putExtra(veltafenScanService.EXTRA_OFF_TIME, 500));
		host.deliver();
		List<Boolean> phases = new ArrayList<>();
		// Steps of 3000, 500, 2000 and 500 ms are expected to find the scanner off, on, off, on.
		for (long step : new long[] {3000, 500, 2000, 500}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			phases.add(scanning());
		}
		assertEquals(List.of(false, true, false, true), phases);

		// After a restart the service scans again at once and keeps the on/off cycle: after 2000
		// ms more it is off.
		host.restart(veltafenScanService.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scanning());
		await(() -> {
			beacons.advertise();
			return iBeacons.size() == 2;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(scanning());

		// After stopScan, no scan restarts within five simulated seconds and no beacon is
		// reported.
		manager.stopScan();
		await(() -> !scanning());
		iBeacons.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		beacons.advertise();
		assertFalse(host.runUntil(() -> !iBeacons.isEmpty(), 300));
		assertFalse(scanning());
	}

	@Test
	public void scanStopsWithMonitoringAskedForMeanwhileAndWithTheService() {
		VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(app);
		manager.startiBeaconScan(iBeaconListener);
		await(this::scanning);
		// Monitoring asked for while an iBeacon scan runs does not keep the scan going after
		// stopScan.
		startMonitoring(HALF_HOUR);
		manager.stopScan();
		await(() -> !scanning());

		manager.startiBeaconScan(iBeaconListener);
		await(this::scanning);
		// Destroying the service also stops scanning.
		host.get(veltafenScanService.class).onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(scanning());
	}

	private void startMonitoring(long wakeIn) {
		// The saved state holds a half-hour interval and a wake time wakeIn from now; the
		// monitoring intent is delivered only after it is saved.
		ScanServiceState state = new ScanServiceState();
		state.setBatteryMonitoringInterval(HALF_HOUR);
		state.setAwokenTime(System.currentTimeMillis() + wakeIn);
		ScanServiceState.saveServiceState(state, app);
		app.startService(new Intent(app, veltafenScanService.class).setAction(veltafenScanService.ACTION_BATTERY_MONITORING)
				.putExtra("hr", HALF_HOUR));
		host.deliver();
	}

	@Test
	public void healthMonitoringScansAtWakeTimeStoresAndUploads() throws Exception {
		Backend backend = new Backend("1.0", new byte[0]);
		backend.start();
		addBeacons();
		// Wakes one second from now, so the monitoring scan runs within the test.
		startMonitoring(1000);
		await(() -> {
			beacons.advertise();
			return !backend.healthUploads.isEmpty();
		});
		JSONObject upload = backend.healthUploads.get(0);
		assertEquals(DeviceInfo.getDeviceName(), upload.getString("device_name"));
		JSONArray health = upload.getJSONArray("device_health");
		// Only the Veltafen beacon is uploaded, with its fields as strings and battery 200 shown
		// as 2.82.
		assertEquals(1, health.length());
		assertEquals(List.of(VF, "1", "2", VF_UUID, "2.82"), List.of(health.getJSONObject(0).getString("macAddress"),
				health.getJSONObject(0).getString("major"), health.getJSONObject(0).getString("minor"),
				health.getJSONObject(0).getString("uuid"), health.getJSONObject(0).getString("batteryVoltage")));
		// After a successful upload the scan records are deleted and the beacon is kept as
		// prohibited within the half-hour window.
		await(() -> SqliteBeaconStore.create(app).getScanRecords().isEmpty());
		assertTrue(SqliteBeaconStore.create(app).getProhibitedRecords(HALF_HOUR).containsKey(VF));

		app.startService(new Intent(app, veltafenScanService.class).setAction(veltafenScanService.ACTION_STOP_BATTERY_MONITORING));
		host.deliver();
		// Stopping clears the monitoring flag in the saved state.
		assertFalse(ScanServiceState.getServiceState(app).isBatteryMonitoring());

		// started again, it scans again: the beacon, sent within the hour, stays stored
		startMonitoring(1000);
		await(() -> {
			beacons.advertise();
			return SqliteBeaconStore.create(app).getScanRecords().containsKey(VF);
		});
		backend.stop();
	}

	private void scanAndStop(String address) {
		VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(app);
		iBeacons.clear();
		manager.startiBeaconScan(iBeaconListener);
		await(() -> {
			beacons.advertise();
			return iBeacons.containsKey(address);
		});
		manager.stopScan();
		host.deliver();
	}

	@Test
	public void stoppedScanPostsOnceAnHourAndKeepsWhatFailed() throws Exception {
		Backend backend = new Backend("1.0", new byte[0]);
		backend.start();
		addBeacons();
		startMonitoring(HALF_HOUR);
		// The first stopped scan uploads once and empties the stored records.
		scanAndStop(VF);
		await(() -> backend.healthUploads.size() == 1 && SqliteBeaconStore.create(app).getScanRecords().isEmpty());

		// A second scan within the hour stores the record again without uploading; the half-second
		// pause gives a late upload time to show.
		scanAndStop(VF);
		await(() -> SqliteBeaconStore.create(app).getScanRecords().containsKey(VF));
		Thread.sleep(500);
		assertEquals(1, backend.healthUploads.size());

		String second = "C0:00:00:00:00:04";
		// A second Veltafen beacon, flag 0x62, so not connectable.
		beacons.add(second, "VF-2", Beacons.veltafenRecord(VF_UUID, 5, 6, -59, 180, 0x62), -50);
		// The upload address is moved to a path the backend does not serve; the new record is
		// expected to stay stored and the upload count to stay at one.
		ServerConfig.postHealthUrl = backend.url("/OTA/Missing.php");
		scanAndStop(second);
		await(() -> SqliteBeaconStore.create(app).getScanRecords().containsKey(second));
		Thread.sleep(500);
		assertTrue(SqliteBeaconStore.create(app).getScanRecords().containsKey(second));
		assertEquals(1, backend.healthUploads.size());
		backend.stop();
	}
}
