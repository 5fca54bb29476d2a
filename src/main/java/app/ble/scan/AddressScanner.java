/*
 * Declares a blocking search that returns a device address, plus a scan timeout in milliseconds.
 */
package app.ble.scan;

public interface AddressScanner {
	static final long SCAN_TIMEOUT = 5000;
	static final int NOT_AVAILABLE = 1;
	public String findAddress(String originalAddress);
}
