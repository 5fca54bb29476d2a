/*
 * Plain holder for one beacon's settings: major, minor, UUID, transmit power, calibrated RSSI,
 * interval and connect timeout, all set by the constructor and then public to read or change.
 */
package veltafen.SDK.Configuration;

import java.util.UUID;

public class CorebluiBeaconCharacteristic {
    public Integer major;
    public Integer minor;
    public UUID uuid;
    public Integer txPower;
    public float interval;
    public Integer connectTimeout;
    public Integer calibratedRSSI;

    /**
     * Argument order differs from field order: calibrated RSSI comes third, before the UUID.
     */
    public CorebluiBeaconCharacteristic(Integer Major, Integer Minor, Integer calibratedRSSI, UUID mUUID, Integer txPower, float Interval, Integer ConnectTimeout) {
        this.major = Major;
        this.minor = Minor;
        this.uuid = mUUID;
        this.txPower = txPower;
        this.interval = Interval;
        this.connectTimeout = ConnectTimeout;
        this.calibratedRSSI = calibratedRSSI;
    }
}
