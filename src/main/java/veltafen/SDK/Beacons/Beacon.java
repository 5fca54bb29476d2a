package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

/**
 * Beacon class represents a basic beacon object and holds its identifiers, signal values and the time it was found.
 * 
 * This beacon is subclassed to form iBeacon
 * 
 *
 */
public class Beacon {
		private final BluetoothDevice device;
		private int rssi;
		private String type;
		private String uuid = null;
		private final String name;
		private final String macAddress;
		/**
		 * -99 is only a field default, and the constructor always overwrites it.
		 */
		private int major = -99;
		private int minor = -99;
		private int measuredPower = -99;
		private long timeMillis = 0;
		/**
		 * createIBeacon compares these strings with equals, and only the VeltaFen value enables
		 * battery and connectability parsing.
		 */
		public static final String BEACON_TYPE_AnyBeacon = "Any Beacon";
		public static final String BEACON_TYPE_OTHER_IBEACON = "Other iBeacon";
		public static final String BEACON_TYPE_VELTAFEN_IBEACON = "VeltaFen iBeacon";
		
		/**
		 * Metadata of a beacon.
		 * 
		 */
		public Beacon(String mUUID, String name, String macAddress, int major, int minor, int measuredPower, int rssi, BluetoothDevice mBluetoothDevice, String Type) {
			 
		
			uuid = mUUID;
			this.name = name;
			this.macAddress = macAddress;
			this.major = major;
			this.minor = minor;
			this.measuredPower = measuredPower;
			this.rssi = rssi;
			this.device = mBluetoothDevice;
			this.type = Type;
			// Records when this object was built, not when the radio received the advertisement.
			timeMillis = System.currentTimeMillis();
			
		}
		
		
		/**
		 * 
		 * @return Timestamp when beacon was found
		 */
		public long getTimeMillis() {
			return timeMillis;
		}
		
		/**
		 * 
		 * @return A date object when the beacon was found
		 */
		public Date getDate()
		{
			// Builds a new Date on each call from the stored milliseconds.
			return new Date(timeMillis); 
		}
		
		/**
		 * 
		 * @return 	Type of beacon (ex. Any Beacon, Other iBeacon, VeltaFen iBeacon)
		 */
		public String getType() {
			return type;
		}

		/**
		 * Get the Beacon UUID
		 * @return UUID of beacon as hex string
		 */
		public String getUUID() {
			return uuid;
		}

		/**
		 * 
		 * @return The Bluetooth Device from the Bluetooth Stack
		 */
		public BluetoothDevice getDevice() {
			return device;
		}

		/**
		 * 
		 * @return The Beacon device name
		 */
		public String getName() {
			return name;
		}

		/**
		 * 
		 * @return The MAC address of Beacon device
		 */
		public String getMacAddress() {
			return macAddress;
		}


		/**
		 * 
		 * @return A major int of the beacon (for all Beacons)
		 */
		public int getMajor() {
			return major;
		}

		/**
		 * 
		 * @return A minor int of the beacon (for all Beacons)
		 */
		public int getMinor() {
			return minor;
		}
		
		/**
		 * 
		 * @return A measuredPower int of the beacon (for all Beacons)
		 */
		public int getMeasuredPower() {
			return measuredPower;
		}

		/**
		 * Get the Received Signal Strength Indicator (RSSI) of a particular Beacon
		 * 
		 * This is a Bluetooth signal strength indicator
		 */
		public int getRssi() {
			return rssi;
		}
		
}
