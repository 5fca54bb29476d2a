/*
 * Concrete Beacon that passes every constructor argument straight to the superclass and adds
 * nothing of its own.
 */
package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;

public class BasicBeacon extends Beacon {
	public BasicBeacon(String mUUID, String name, String macAddress,
			int major, int minor, int measuredPower, int rssi,
			BluetoothDevice mBluetoothDevice, String Type) {
		super(mUUID, name, macAddress, major, minor, measuredPower, rssi,
				mBluetoothDevice, Type);
	}
}
