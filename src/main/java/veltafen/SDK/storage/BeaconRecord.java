/*
 * Holds one beacon reading, with its numeric fields kept as strings. timeMillis and recordId are
 * transient, so Gson and Java serialization skip them, and the formatted timestamp string is what
 * gets serialized.
 */
package veltafen.SDK.storage;

import veltafen.SDK.Beacons.iBeacon;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BeaconRecord {
    private String major;
    private String minor;
    private String batteryVoltage;
    private String uuid;
    private String macAddress;
    private transient long timeMillis;
    private String timestamp;

    private transient  long recordId;

    /**
     * Captures the beacon and the current time but leaves timestamp null, because only
     * setTimeMillis fills it. If a getter throws, fields set before it keep their values and the
     * rest stay null.
     */
    public BeaconRecord(iBeacon beacon) {
        try {
            this.major = String.valueOf(beacon.getMajor());
            this.minor = String.valueOf(beacon.getMinor());
            this.uuid = beacon.getUUID();
            this.batteryVoltage = String.valueOf(beacon.getbatteryVoltage());
            this.macAddress = beacon.getMacAddress();
            this.timeMillis = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BeaconRecord() {

    }

    public String getTimestamp() {
        return timestamp;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /**
     * String.valueOf on a null Integer stores the text "null", not a null field.
     */
    public void setMajor(Integer major) {
        this.major = String.valueOf(major);
    }

    public void setMinor(Integer minor) {
        this.minor = String.valueOf(minor);
    }

    public void setBatteryVoltage(Double batteryVoltage) {
        this.batteryVoltage = String.valueOf(batteryVoltage);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;

        // Formats in the device's default time zone, with a literal T between date and time and no
        // milliseconds or zone suffix.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        this.timestamp = dateFormat.format(new Date(timeMillis));
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getBatteryVoltage() {
        return batteryVoltage;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
