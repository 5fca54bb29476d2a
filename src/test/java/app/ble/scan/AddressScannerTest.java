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

	private String find(Supplier<AddressScanner> scanner, String address) throws Exception {
		CompletableFuture<String> found = CompletableFuture.supplyAsync(() -> scanner.get().findAddress(address));
		while (!found.isDone()) {
			beacons.advertise();
			Thread.sleep(20);
		}
		return found.get();
	}

	@Test
	public void bothScannersFindTheAddressOrTheNextOne() throws Exception {
		for (Supplier<AddressScanner> scanner : java.util.List.<Supplier<AddressScanner>>of(LegacyScanner::new, LollipopScanner::new)) {
			beacons.clear();
			beacons.add("AA:BB:CC:DD:EE:10", "other", Beacons.plainRecord("other"), -50);
			beacons.add("AA:BB:CC:DD:EE:FF", "dfu", Beacons.plainRecord("dfu"), -50);
			assertEquals("AA:BB:CC:DD:EE:FF", find(scanner, "AA:BB:CC:DD:EE:FF"));
			beacons.clear();
			beacons.add("AA:BB:CC:DD:EE:00", "dfu", Beacons.plainRecord("dfu"), -50);
			assertEquals("AA:BB:CC:DD:EE:00", find(scanner, "AA:BB:CC:DD:EE:FF"));
			long start = System.currentTimeMillis();
			assertNull(find(scanner, "AA:BB:CC:DD:EE:0E"));
			assertEquals(AddressScanner.SCAN_TIMEOUT, System.currentTimeMillis() - start, 1000);
		}
	}
}
