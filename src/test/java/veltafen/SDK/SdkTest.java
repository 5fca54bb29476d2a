/*
 * Base for the SDK tests: before each test it grants the Bluetooth and location permissions,
 * reports BLE as present, turns the adapter on, clears the static singletons and makes a new
 * service host. Subclasses record SDK callbacks as lines in calls and wait on conditions with
 * await, which drives the host for up to 30 seconds.
 */
package veltafen.SDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Beacons;
import standin.ServiceHost;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

/**
 * A phone as a user leaves it: BLE present, Bluetooth on, the permissions granted; the SDK's
 * process-wide singletons start anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected Application app;
	protected ServiceHost host;
	protected final Beacons beacons = new Beacons();
	/** What the SDK reported, one line a call. */
	protected final List<String> calls = new CopyOnWriteArrayList<>();

	@Before
	public void preparePhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Static fields outlive a test, so the device manager and broadcast manager instances are
		// set to null and none built in an earlier test carries into this one.
		for (Field field : new Field[] {VeltafenDeviceManager.class.getDeclaredField("instance"),
				LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		host = new ServiceHost();
	}

	protected void await(BooleanSupplier condition) {
		// Fails the test when the condition is not met within 30 seconds.
		assertTrue(host.runUntil(condition, 30000));
	}

	protected boolean called(String call) {
		return calls.contains(call);
	}
}
