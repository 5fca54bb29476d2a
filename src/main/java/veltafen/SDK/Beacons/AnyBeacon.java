package veltafen.SDK.Beacons;

import android.os.Parcel;
import android.os.Parcelable;

public class AnyBeacon implements Parcelable{

	
	private String macAddress;
	private int rssi;
	private byte[] scanRecord;
	private String type;
	private String name;

	/**
	 * Note the argument order: rssi comes before the MAC address, and the name comes before the
	 * type.
	 */
	public AnyBeacon(int rssi, String macAddress, byte[] scanRecord, String Name, String Type) {
		super();
		
		this.macAddress = macAddress;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.name = Name;
		this.type = Type;
	}

	
	/**
	 * 
	 * @return  RSSI value of beacon
	 */
	public int getRssi() {
		return rssi;
	}
	/**
	 * 
	 * @return Type of Beacon found
	 */
	public String getType() {
		return type;
	}
	/**
	 * 
	 * @return Name of device found
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 
	 * @return MAC address of device found
	 */
	public String getMacAddress() {
		return macAddress;
	}
	/**
	 * 
	 * @return The Raw Scan record of device found
	 */
	public byte[] getscanRecord() {
		// Returns the stored array itself, so callers share it with this object.
		return scanRecord;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}
