package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import veltafen.SDK.VeltafenDevice.Region;

public class iBeacon extends Beacon implements Parcelable{
	private byte[] scanRecord;
	private double batteryVoltage = -1;
	private boolean connectable = false;
	/**
	 * Only the full constructor replaces this default, and the BasicBeacon conversion keeps it.
	 */
	private Region mRegion = new Region("Default",null,null,null);
	
	/**
	 * @return the region of this beacon
	 */
	public Region getRegion() {
		return mRegion;
	}

	public iBeacon(String mUUID, String name, String macAddress,
			int major, int minor, int measuredPower, int rssi,
			BluetoothDevice mBluetoothDevice, String Type,
			byte[] scanRecord, double batteryVoltage,
			boolean isConnectable, Region mRegion) {
		super(mUUID, name, macAddress, major, minor, measuredPower, rssi,
				mBluetoothDevice, Type);

		this.scanRecord = scanRecord;
		this.batteryVoltage = batteryVoltage;
		this.connectable = isConnectable;
		this.mRegion = mRegion;
	}

	/**
	 * Converts a BasicBeacon to an iBeacon
	 * @param mBaseiBeacon The BasicBeacon to convert
	 * @param scanRecord The raw scan record of the device
	 * @param batteryVoltage The voltage of the device battery
	 * @param isConnectable True if the device can be connected by Bluetooth, false otherwise
	 */
	public iBeacon(BasicBeacon mBaseiBeacon, byte[] scanRecord, double batteryVoltage,
			boolean isConnectable) {
		// A null device name becomes "", so converted beacons always have a non-null name.
		super(
			mBaseiBeacon.getUUID(),					//uuid
			(	mBaseiBeacon.getName() == null ?	//null check device name
				"" :
				mBaseiBeacon.getName()),
			mBaseiBeacon.getMacAddress(),			//mac address
			mBaseiBeacon.getMajor(),				//major
			mBaseiBeacon.getMinor(),				//minor
			mBaseiBeacon.getMeasuredPower(),		//power
			mBaseiBeacon.getRssi(),					//rssi
			mBaseiBeacon.getDevice(),				//bluetoothdevice
			mBaseiBeacon.getType());				//BEACON TYPE
		this.scanRecord = scanRecord;
		this.batteryVoltage = batteryVoltage;
		this.connectable = isConnectable;
	}

	/**
	 * A null uuid, major or minor in the region matches any value. The region uuid is lowercased
	 * because parsed UUIDs are lowercase hex.
	 */
	public boolean matches(Region region) {
		boolean result = true;
		String rUUID = region.getUuid();
		Integer rMajor = region.getMajor();
		Integer rMinor = region.getMinor();
		if (rUUID != null && !getUUID().equals(region.getUuid().toLowerCase()))
			result = false;
		else if (rMajor != null && getMajor() != region.getMajor())
			result = false;
		else if (rMinor != null && getMinor() != region.getMinor())
			result = false;
		return result;
	}

	public boolean isConnectable() {
		return connectable;
	}

	/**
	 * Returns the stored array itself, so callers share it with this object.
	 */
	public byte[] getscanRecord() {
		return scanRecord;
	}

	public double getbatteryVoltage() {
		return batteryVoltage;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
