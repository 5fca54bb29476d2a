package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for beacons on the air: each added advertiser sends its advertising record to the
 * scans running now, those of the LE scanner (the scan service's cycle, the bootloader scan) and
 * the adapter's LE scan callbacks (the health scan, the legacy bootloader scan).
 */
public class Beacons {
	private final List<BluetoothDevice> devices = new ArrayList<>();
	private final List<byte[]> records = new ArrayList<>();
	private final List<Integer> rssis = new ArrayList<>();

	public BluetoothDevice add(String address, String name, byte[] record, int rssi) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		devices.add(device);
		records.add(record);
		rssis.add(rssi);
		return device;
	}

	public void clear() {
		devices.clear();
		records.clear();
		rssis.clear();
	}

	/** Every advertiser sends its record once to every scan that runs now. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Scan filters and settings are ignored here: every scan gets every record. Android passes
		// a scan only the results that match its ScanFilters, or for LE scan callbacks, its
		// service UUIDs.
		List<ScanCallback> scans = scanner == null ? List.of() : new ArrayList<>(shadowOf(scanner).getScanCallbacks());
		List<BluetoothAdapter.LeScanCallback> leScans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
		for (int i = 0; i < devices.size(); i++) {
			for (ScanCallback scan : scans) {
				scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(devices.get(i),
						ScanRecord.parseFromBytes(records.get(i)), rssis.get(i), SystemClock.elapsedRealtimeNanos()));
			}
			for (BluetoothAdapter.LeScanCallback leScan : leScans) {
				leScan.onLeScan(devices.get(i), rssis.get(i), records.get(i));
			}
		}
	}

	/** A VeltaFen iBeacon: its name element carries the battery level (of 255 for 3.6 V) and its flag. */
	public static byte[] veltafenRecord(String uuid, int major, int minor, int power, int battery, int flag) {
		return ByteBuffer.allocate(31).put(new byte[] {0x03, 0x08, (byte) battery, (byte) flag})
				.put(iBeaconElement(uuid, major, minor, power)).array();
	}

	/** Any other iBeacon: flags, then Apple's iBeacon element. */
	public static byte[] iBeaconRecord(String uuid, int major, int minor, int power) {
		return ByteBuffer.allocate(30).put(new byte[] {0x02, 0x01, 0x06}).put(iBeaconElement(uuid, major, minor, power)).array();
	}

	/** An advertiser that is no iBeacon: flags and its complete name. */
	public static byte[] plainRecord(String name) {
		return ByteBuffer.allocate(5 + name.length()).put(new byte[] {0x02, 0x01, 0x06, (byte) (name.length() + 1), 0x09})
				.put(name.getBytes()).array();
	}

	private static byte[] iBeaconElement(String uuid, int major, int minor, int power) {
		UUID id = UUID.fromString(uuid);
		return ByteBuffer.allocate(27).put(new byte[] {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) power).array();
	}
}
