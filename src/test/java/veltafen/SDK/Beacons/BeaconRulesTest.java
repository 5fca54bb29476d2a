/*
 * Checks beacon parsing, region matching and the beacon store against hand-built advertisement
 * records under Robolectric. The veltafen helper builds a Veltafen record with a chosen flag and
 * battery byte and parses it for one fixed device, so every beacon here shares the same address
 * and identity. The store test writes through a SQLite store on the test application and reads
 * records back keyed by that address.
 */
package veltafen.SDK.Beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Beacons;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.storage.BeaconRecord;
import veltafen.SDK.storage.BeaconStore;
import veltafen.SDK.storage.SqliteBeaconStore;

@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {
	static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
	private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:01");

	private iBeacon veltafen(int flag, int battery) {
		// Measured power is passed as 0xc5, which read as a signed byte is 197 − 256 = −59, the
		// value the getters are expected to return.
		byte[] record = Beacons.veltafenRecord(UUID, 258, 65535, 0xc5, battery, flag);
		return BeaconParser.createIBeacon(device, -70, record, BeaconParser.detectBeaconType(record));
	}

	@Test
	public void veltafenFlagsBatteryAndShortRecords() {
		// Of the flag bytes tried, only these four are expected to mark a Veltafen iBeacon; 0x44
		// falls back to another iBeacon, and a lone byte is classified as no iBeacon at all.
		for (int flag : new int[] {0x42, 0x43, 0x62, 0x63})
			assertEquals(Beacon.BEACON_TYPE_VELTAFEN_IBEACON, BeaconParser.detectBeaconType(Beacons.veltafenRecord(UUID, 1, 2, -59, 0, flag)));
		assertEquals(Beacon.BEACON_TYPE_OTHER_IBEACON, BeaconParser.detectBeaconType(Beacons.veltafenRecord(UUID, 1, 2, -59, 0, 0x44)));
		assertEquals(Beacon.BEACON_TYPE_AnyBeacon, BeaconParser.detectBeaconType(new byte[] {0x02}));
		// The flag also carries connectability: 0x42 and 0x43 are expected connectable, 0x62 and
		// 0x63 not.
		assertEquals(List.of(true, true, false, false),
				List.of(veltafen(0x42, 0).isConnectable(), veltafen(0x43, 0).isConnectable(), veltafen(0x62, 0).isConnectable(), veltafen(0x63, 0).isConnectable()));
		iBeacon beacon = veltafen(0x42, 255);
		assertEquals(List.of(UUID, 258, 65535, -59), List.of(beacon.getUUID(), beacon.getMajor(), beacon.getMinor(), beacon.getMeasuredPower()));
		// Battery byte 255 gives 3.6 V and 0 gives 0.0; the other values in these tests (200 →
		// 2.82, 100 → 1.41) fit 3.6 × byte / 255 rounded to two places.
		assertEquals(3.6, beacon.getbatteryVoltage(), 0);
		assertEquals(0.0, veltafen(0x42, 0).getbatteryVoltage(), 0);

		// Twenty bytes is too short for an iBeacon, so both parsers are expected to return null
		// rather than a half-read beacon.
		byte[] cut = Arrays.copyOf(Beacons.iBeaconRecord(UUID, 1, 2, -59), 20);
		assertNull(BeaconParser.createIBeacon(device, -70, cut, BeaconParser.detectBeaconType(cut)));
		assertNull(BeaconParser.createAnyBeacon(null, -70, cut, Beacon.BEACON_TYPE_AnyBeacon));
		// Readings −79 and −59 are 20 dB apart; the expected 10 m matches 10 raised to 20/20.
		assertEquals(10, BeaconParser.computeDistance(-79, -59), 1e-9);
	}

	@Test
	public void regionsMatchOnTheFieldsTheySet() {
		iBeacon beacon = veltafen(0x42, 200);
		// Null region fields match anything, and the UUID comparison ignores case, as the
		// upper-cased UUID still matches.
		assertTrue(beacon.matches(new Region("all", null, null, null)));
		assertTrue(beacon.matches(new Region("uuid", UUID.toUpperCase(), 258, 65535)));
		assertFalse(beacon.matches(new Region("other uuid", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", null, null)));
		// A single differing field, major or minor, is enough to fail the match.
		assertFalse(beacon.matches(new Region("major", null, 259, null)));
		assertFalse(beacon.matches(new Region("minor", UUID, 258, 1)));
	}

	@Test
	public void storeReplacesByAddressAndForgetsOldProhibitedRecords() {
		BeaconStore store = SqliteBeaconStore.create(RuntimeEnvironment.getApplication());
		BeaconRecord old = new BeaconRecord(veltafen(0x42, 200));
		// Dated two hours back so the age window of getProhibitedRecords can be checked on both
		// sides.
		old.setTimeMillis(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		BeaconRecord again = new BeaconRecord(veltafen(0x42, 100));
		// Both records carry the same address, so the store keeps one; the later one, battery 100
		// shown as 1.41, is what is read back.
		store.saveScanRecords(List.of(new BeaconRecord(veltafen(0x42, 200)), again));
		BeaconRecord stored = store.getScanRecords().get("C0:00:00:00:00:01");
		assertEquals(List.of("258", "65535", UUID, "1.41"), List.of(stored.getMajor(), stored.getMinor(), stored.getUuid(), stored.getBatteryVoltage()));
		store.saveProhibitedRecords(List.of(old));
		// A three-hour window includes the two-hour-old record, while a one-hour window leaves it
		// out.
		assertTrue(store.getProhibitedRecords(3 * 60 * 60 * 1000).containsKey("C0:00:00:00:00:01"));
		assertTrue(store.getProhibitedRecords(60 * 60 * 1000).isEmpty());
		// Deletion goes by the stored record id, not by address.
		store.deleteScanRecords(List.of(stored.getRecordId()));
		assertTrue(store.getScanRecords().isEmpty());
	}
}
