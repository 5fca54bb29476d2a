package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;

import com.google.common.hash.HashCode;

import veltafen.SDK.util.CommonUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BeaconParser {

	/**
	 * Creates an AnyBeacon instance from device generated advertising info
	 * @param device Beacon Device
	 * @param rssi	Beacon device RSSI value
	 * @param scanRecord	Beacon device scan record
	 * @param type	Beacon device type (ex. Any Beacon)
	 * @return AnyBeacon instance if created, otherwise null
	 */
	public static AnyBeacon createAnyBeacon(BluetoothDevice device, int rssi,
			byte[] scanRecord, String type) {
		// Any exception, such as a null device, yields null instead of propagating.
		try {
			return new AnyBeacon(rssi, device.getAddress(),
					scanRecord, device.getName(), type);

		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates an iBeacon instance from device generated advertising info
	 * @param device	Beacon Device
	 * @param rssi	Beacon device RSSI value
	 * @param scanRecord	Beacon device scan record
	 * @param type	Beacon device type (ex. iBeacon)
	 * @return iBeacon instance if created, otherwise null
	 */
	public static iBeacon createIBeacon(BluetoothDevice device, int rssi,
										byte[] scanRecord, String type) {
		if (type.equals(Beacon.BEACON_TYPE_VELTAFEN_IBEACON))
		{
			try {
					// If parseIBeacon returns null, the iBeacon constructor throws
					// NullPointerException, and that is caught below as null. Of the four VeltaFen
					// flags accepted by detectBeaconType, only 0x42 and 0x43 mark the beacon
					// connectable.
					return new iBeacon(parseIBeacon(device,rssi,scanRecord,type), 
										scanRecord, parseBatteryVoltage(scanRecord),
										(scanRecord[3] == 0x43 ||scanRecord[3] == 0x42 )); //connectivity
					

			}catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				// Other iBeacons get -1 for the battery and are never connectable.
				return new iBeacon(parseIBeacon(device,rssi,scanRecord,type), 
										scanRecord, -1, false);

		}catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Parses the battery voltage from a VeltaFen iBeacon's scan record
	 * @param scanRecord Beacon scan record
	 * @return core blu battery voltage level as a double
	 */
	private static double parseBatteryVoltage(byte[] scanRecord)
	{
		//parse the battery voltage level
		double voltageF = scanRecord[2] & 0xFF;
	    voltageF = voltageF * 3.6;
	    voltageF = voltageF/255;
	    // Locale.US forces a '.' separator that Double.valueOf can parse, and "###.##" keeps at
	    // most two decimals.
	    DecimalFormat df2 = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)); 
	    return Double.valueOf(df2.format(voltageF));
	}

	/**
	 * Detects what kind of Beacon the scan record contains
	 * @param scanRecord	Beacon scan record
	 * @return The name of the detected Beacon device type
	 */
	public static String detectBeaconType(byte[] scanRecord) {
		//check for VeltaFen type flag 0x42 or 0x62
		if (hasIBeaconHeader(scanRecord) && (scanRecord[0] == 0x03) && (scanRecord[1] == 0x08) && 
				( (scanRecord[3] == 0x42) || (scanRecord[3] == 0x62) ))
		{

			return Beacon.BEACON_TYPE_VELTAFEN_IBEACON;
		}
		//check for VeltaFen type flag 0x63 or 0x43
		else if (hasIBeaconHeader(scanRecord) && (scanRecord[0] == 0x03) && (scanRecord[1] == 0x08) && 
				( (scanRecord[3] == 0x63) || (scanRecord[3] == 0x43) ) )
		{
			return Beacon.BEACON_TYPE_VELTAFEN_IBEACON;
		}
		// any other non-VeltaFen iBeacon
		else if (hasIBeaconHeader(scanRecord))
		{
			return Beacon.BEACON_TYPE_OTHER_IBEACON;
		}
		else
		{
			return Beacon.BEACON_TYPE_AnyBeacon;
		}
	}

	/**
	 * Computes the distance of the beacon signal 
	 * @param rssi	The rssi value of the beacon signal
	 * @param txPower	The transmission power value
	 * @return  The Beacon distance
	 */
	static double computeDistance(int rssi, int txPower) {

		// Uses path-loss exponent 2, so each 20 dB of txPower above rssi multiplies distance by
		// 10. For example, txPower -59 with rssi -79 gives 10, and equal values give 1.
		double ratio = (double) txPower - rssi;

		return Math.pow(10, (ratio)/(10*2));
	}


	private static boolean hasIBeaconHeader(byte[] scanRecord)
	{
		// Stops at length - 1 so startByte + 1 stays in range, which means an empty or one-byte
		// record returns false. The pair may match at any offset.
		for (int startByte = 0; startByte < scanRecord.length - 1; startByte++) {
			if (((scanRecord[startByte + 0] & 0xff) == 0x02) && // Identifies an iBeacon
					((scanRecord[startByte + 1] & 0xff) == 0x15)) { // iBeacon data length
				//makes sure we have a match
				return true;
			}
		}

		return false;
	}

	/**
	 * Parses the beacon and puts all the values into a Beacon object
	 * @param rssi
	 * @param scanRecord
	 * @param device
	 * @param type
	 * @return a BasicBeacon, or null if no iBeacon data is found
	 */
	private static BasicBeacon parseIBeacon(BluetoothDevice device, int rssi,
			byte[] scanRecord, String type) {

		// Offsets +3 to +8 hold length 0x1a, AD type 0xff (manufacturer data), company identifier
		// 0x4c 0x00 in little-endian order, then 0x02 0x15. The bound length-9 keeps +8 in range.
		for (int startByte = 0; startByte < scanRecord.length-9; startByte++) {

			if (

					(scanRecord[startByte + 3] == 0x1a) &&
					(scanRecord[startByte + 4] == (byte)0xff) &&
					(scanRecord[startByte + 5] == 0x4c) &&
					(scanRecord[startByte + 6] == 0x00) &&
					(scanRecord[startByte + 7] == 0x02) &&
					(scanRecord[startByte + 8] == 0x15))
			{

				// startByte now indexes the first of the 16 UUID bytes. For example, a match at 2
				// puts the UUID at 11.
				startByte+=9;
				// HashCode.toString gives two lowercase hex characters per byte, so byte i starts
				// at character 2*i. That is why startByte is doubled and later halved.
				String recordHex= HashCode.fromBytes(scanRecord).toString();
			    startByte*=2;
			    //parse the uuid
			    String uuid = String.format("%s-%s-%s-%s-%s",
						recordHex.substring(startByte,startByte+8),
						recordHex.substring(startByte+8,startByte+12),
						recordHex.substring(startByte+12,startByte+16),
						recordHex.substring(startByte+16,startByte+20),
						recordHex.substring(startByte+20,startByte+32));
				startByte/=2;

				// Major and minor follow the UUID as big-endian unsigned 16-bit values, so bytes
				// 0x01 0x02 give 258. A record too short for these indexes throws, and
				// createIBeacon turns that into null.
				final int major = CommonUtils.toUnsigned(scanRecord[startByte + 16]) * 256 + CommonUtils.toUnsigned(scanRecord[startByte + 17]);
				final int minor = CommonUtils.toUnsigned(scanRecord[startByte + 18]) * 256 + CommonUtils.toUnsigned(scanRecord[startByte + 19]);
				// Kept as a signed byte, so 0xC5 reads as -59.
				final int measuredPower = scanRecord[startByte + 20];

				return new BasicBeacon(
						uuid,device.getName(), device.getAddress(), major,minor, measuredPower,
						rssi, device, type);
			}
		}
		return null;
	}
}
