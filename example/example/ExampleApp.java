/*
 * Runs one Robolectric test through the SDK the way an app would. It grants permissions and
 * enables Bluetooth, puts two advertising devices in range, and scans until both are reported. It
 * then opens a configuration session to the device at DOOR and waits for a firmware-update answer.
 * Scan results are gathered in a ConcurrentHashMap keyed by MAC address. The configuration
 * callbacks only print, except onFirmwareUpdateAvailable, which sets the flag that ends the second
 * wait. Both waits go through ServiceHost.runUntil with a 10000 ms limit, and the test fails if
 * either limit passes first.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Beacons;
import standin.GattBeacon;
import standin.ServiceHost;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Configuration.CharacteristicsResponce;
import veltafen.SDK.Configuration.CorebluiBeaconConfiguration;
import veltafen.SDK.Service.VeltafenBeaconService;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

/**
 * Plays an app on a phone (Robolectric) with two beacons near (the stand-ins of stubs/): it scans
 * for iBeacons through the SDK, prints what it reports, then opens the configuration of the
 * VeltaFen beacon and prints what it reads. Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	/**
	 * DOOR is the address of the device configured later; DOOR_UUID is both what it advertises and
	 * what its GATT settings hold, so the scan and the configuration read both see this value.
	 */
	static final String DOOR = "C0:00:00:00:00:01", DOOR_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	@Test
	public void scanThenConfigure() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The user grants the permissions and turns Bluetooth on.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// Near the phone: a VeltaFen beacon and another iBeacon; the backend knows firmware 1.2.
		Backend backend = new Backend("1.2", new byte[0]);
		// Started before connect(), since reading the tag info triggers the service's update
		// check, and the answer to that check is what ends the test.
		backend.start();
		Beacons air = new Beacons();
		// The BluetoothDevice returned here is the one doorGatt serves; the second device is only
		// there to be found, so the scan must report two addresses.
		BluetoothDevice door = air.add(DOOR, "VF-Door", Beacons.veltafenRecord(DOOR_UUID, 100, 1, -59, 210, 0x42), -61);
		air.add("C0:00:00:00:00:02", "Shop", Beacons.iBeaconRecord("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 7, 8, -65), -72);
		GattBeacon doorGatt = new GattBeacon(door, "YOUR_AUTHENTICATION_KEY", true);
		doorGatt.setSettings(UUID.fromString(DOOR_UUID), 100, 1, -59, 3, 1000, 30);
		// Given in the order of the service's tag-info text
		// "version,name,hardwareRevision,led,buzzer". The update check therefore posts version
		// "1.0" and hardware "rev-B" (fields 0 and 2).
		doorGatt.setTagInfo("1.0", "VF-Door", "rev-B", true, true);
		ServiceHost android = new ServiceHost();

		Map<String, iBeacon> found = new ConcurrentHashMap<>();
		VeltafenDeviceManager.getInstance(app).startiBeaconScan(new VeltafenDeviceManager.iBeaconListener() {
			public void oniBeaconFound(iBeacon beacon) {
				// put returns null only for an address not yet in the map, so each beacon is
				// printed once however often it is reported.
				if (found.put(beacon.getMacAddress(), beacon) == null)
					System.out.printf("found %s %s uuid=%s major=%d minor=%d power=%d rssi=%d battery=%.2fV connectable=%b%n",
							beacon.getType(), beacon.getMacAddress(), beacon.getUUID(), beacon.getMajor(), beacon.getMinor(),
							beacon.getMeasuredPower(), beacon.getRssi(), beacon.getbatteryVoltage(), beacon.isConnectable());
			}

			public void onError(int errorCode) {
				System.out.println("scan error " + errorCode);
			}
		});
		// The condition makes both devices advertise once on each call and is true once both
		// addresses are in found. assertTrue requires this to happen before 10000 ms.
		assertTrue(android.runUntil(() -> {
			air.advertise();
			return found.size() == 2;
		}, 10000));
		// The scan is stopped before the configuration connects, so no more results arrive in
		// found.
		VeltafenDeviceManager.getInstance(app).stopScan();

		// A one-element array, because the anonymous callback can only capture effectively final
		// locals but must still change the flag.
		boolean[] done = {false};
		android.prepare(VeltafenBeaconService.class);
		// The device comes from the scan result, so the configuration only works if the DOOR
		// beacon was found above.
		CorebluiBeaconConfiguration config = CorebluiBeaconConfiguration.getInstance(app, found.get(DOOR).getDevice(),
				new CorebluiBeaconConfiguration.CallBack() {
					public void onStateChanged(int state) { System.out.println("state " + state); }
					public void onUuidReady(String uuid) { System.out.println("uuid " + uuid); }
					public void onConnectTimeoutReady(int connectTimeout) { System.out.println("connectable time " + connectTimeout); }
					public void onTxPowerReady(int txPower) { System.out.println("tx power " + txPower + " dBm"); }
					public void onMajorMinorReady(int major, int minor) { System.out.println("major " + major + " minor " + minor); }
					public void onIntervalReady(float advInterval) { System.out.println("interval " + advInterval); }
					public void onRssiReady(int rssi) { System.out.println("calibrated rssi " + rssi); }
					public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo info) {
						System.out.println("tag " + info.getTagName() + " firmware " + info.getTagVersion() + " hardware "
								+ info.getHardwareRevision() + " led " + info.isLedAvailable() + " buzzer " + info.isBuzzerAvailable());
					}
					public void onCharacteristicsWrite(CharacteristicsResponce responce) { System.out.println("write " + responce.getWriteResponce()); }
					public void onError(int error) { System.out.println("error " + error); }
					public void onFirmwareUpdateAvailable(String firmwareVersion, String currentVersion) {
						System.out.println("firmware " + firmwareVersion + " available, beacon has " + currentVersion);
						// The only callback that ends the wait below; any other callback,
						// including onError, leaves the test waiting until the limit.
						done[0] = true;
					}
				});
		config.connect();
		assertTrue(android.runUntil(() -> done[0], 10000));
		// Tears the configuration down before the backend stops, so no update check is still being
		// answered when the backend goes away.
		config.onDestroy();
		backend.stop();
	}
}
