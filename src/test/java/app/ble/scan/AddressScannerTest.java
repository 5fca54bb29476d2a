/*
 * Checks LegacyScanner and LollipopScanner against the same scenario. findAddress runs in a
 * CompletableFuture while the test thread makes the beacons advertise every 20 ms, optionally only
 * after a quiet period. The assertions require that a search for …:EE:FF returns …:EE:FF itself,
 * or …:EE:00 when only that is present, even when it shows up shortly before SCAN_TIMEOUT. A
 * search for …:EE:0E with only …:EE:00 present must return null after about SCAN_TIMEOUT.
 */
package app.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Beacons;

@RunWith(RobolectricTestRunner.class)
public class AddressScannerTest {
	private final Beacons beacons = new Beacons();

	@Before
	public void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Runs a scan while the beacons advertise, the first quietMs milliseconds without them. */
	private String find(AddressScanner scanner, String address, long quietMs) throws Exception {
		long start = System.currentTimeMillis();
		// findAddress blocks until it has an answer or times out, so it runs off the test thread,
		// which keeps advertising meanwhile.
		CompletableFuture<String> found = CompletableFuture.supplyAsync(() -> scanner.findAddress(address));
		while (!found.isDone()) {
			if (System.currentTimeMillis() - start >= quietMs)
				beacons.advertise();
			Thread.sleep(20);
		}
		return found.get();
	}

	@Test
	public void bothScannersFindTheAddressOrTheNextOne() throws Exception {
		for (Supplier<AddressScanner> type : java.util.List.<Supplier<AddressScanner>>of(LegacyScanner::new, LollipopScanner::new)) {
			AddressScanner scanner = type.get();
			// Each scanner type starts from an empty set of beacons, so nothing from the previous
			// round can answer.
			beacons.clear();
			// The device at …:EE:10 is in range but must not be returned in place of …:EE:FF.
			beacons.add("AA:BB:CC:DD:EE:10", "other", Beacons.plainRecord("other"), -50);
			beacons.add("AA:BB:CC:DD:EE:FF", "dfu", Beacons.plainRecord("dfu"), -50);
			assertEquals("AA:BB:CC:DD:EE:FF", find(scanner, "AA:BB:CC:DD:EE:FF", 0));
			beacons.clear();
			beacons.add("AA:BB:CC:DD:EE:00", "dfu", Beacons.plainRecord("dfu"), -50);
			assertEquals("AA:BB:CC:DD:EE:00", find(scanner, "AA:BB:CC:DD:EE:FF", 0));
			// the timers of the two scans above are due while this one still waits for its beacon
			Thread.sleep(1500);
			// The beacon appears only 1000 ms before the timeout, so the earlier scans' timers
			// expiring must not end this scan.
			assertEquals("AA:BB:CC:DD:EE:00", find(scanner, "AA:BB:CC:DD:EE:FF", AddressScanner.SCAN_TIMEOUT - 1000));
			long start = System.currentTimeMillis();
			assertNull(find(scanner, "AA:BB:CC:DD:EE:0E", 0));
			// The null result must take about SCAN_TIMEOUT, give or take 1000 ms.
			assertEquals(AddressScanner.SCAN_TIMEOUT, System.currentTimeMillis() - start, 1000);
		}
	}
}
