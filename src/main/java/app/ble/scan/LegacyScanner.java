/*
 * Searches through the platform's older LE scan callback for the given address, or for the same
 * address with its last byte raised by one. findAddress resets the shared fields, then starts a
 * timer thread and the scan, and blocks on lock. onLeScan or the timer sets done under lock and
 * wakes it, after which findAddress interrupts the timer and stops the scan.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

@SuppressWarnings("deprecation")
public class LegacyScanner implements BluetoothAdapter.LeScanCallback, AddressScanner {
	private final Object lock = new Object();
	private String expectedAddress;
	private String nextAddress;
	private String foundAddress;
	private boolean done;

	@Override
	public String findAddress(String originalAddress) {
		// the device may also advertise with the last address byte incremented by one
		String firstPart = originalAddress.substring(0, 15);
		String lastPart = originalAddress.substring(15);

		// Example: for "AA:BB:CC:DD:EE:FF" the tail "FF" is 255, plus one is 256, and the mask
		// makes it 0, giving "00"; uppercase hex keeps the equals checks in onLeScan matching.
		String lastPartNext = String.format(
				"%02X",
				(Integer.valueOf(lastPart, 16) + 1) & 0xFF
			);


		expectedAddress = originalAddress;
		nextAddress = firstPart + lastPartNext;
		foundAddress = null;
		done = false;

		Thread timer = new Thread(
			new Runnable() {
				public void run() {
					try {
						Thread.sleep(SCAN_TIMEOUT);
					} catch (InterruptedException e) {
						// the scan ended first and stopped this timer
						return;
					}
					synchronized (lock) {
						// an interrupt that came after the sleep still belongs to an ended scan
						if (done || Thread.currentThread().isInterrupted()) {
							return;
						}
						foundAddress = null;
						done = true;
						lock.notifyAll();
					}
				}
			},
			"Scanner timer"
		);
		timer.start();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.startLeScan(this);

		try {
			// Looping on done covers spurious wakeups.
			synchronized(lock) { while (!done) { lock.wait(); } }
		} catch (InterruptedException e) {
			/* ignore */
		}
		timer.interrupt();

		adapter.stopLeScan(this);

		return foundAddress;
	}

	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		String address = device.getAddress();
		if (expectedAddress.equals(address) || nextAddress.equals(address)) {
			synchronized (lock) {
				foundAddress = address;
				done = true;
				lock.notifyAll();
			}
		}
	}
}
