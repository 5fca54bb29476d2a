/*
 * Holds the scan service's settings and persists the whole object as one Gson JSON string under a
 * single key in the default shared preferences. Setters only change the in-memory object, so a
 * caller must pass it to saveServiceState for changes to survive. getServiceState builds a new
 * instance on every call and falls back to a default-constructed one when nothing is stored.
 */
package veltafen.SDK.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import veltafen.SDK.VeltafenDevice.Region;

import java.util.ArrayList;
import java.util.List;

public class ScanServiceState {
    /**
     * Every save overwrites this same preference entry, so only the latest saved state is kept.
     */
    private static final String stateKey = "_SERVICE_STATE_KEY";
    private List<Region> regions;
    private boolean scanning;
    private long batteryMonitoringInterval;
    private boolean batteryMonitoring;

    private int scanType;

    public static void saveServiceState(ScanServiceState obj, Context context) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        prefsEditor.putString(stateKey, json);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after a save sees the new JSON.
        prefsEditor.apply();
    }

    public static ScanServiceState getServiceState(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // With no stored entry the JSON is empty, so Gson yields null and the check below supplies
        // a default object.
        String json = mPrefs.getString(stateKey, "");
        ScanServiceState obj = gson.fromJson(json, ScanServiceState.class);
        if (obj == null) {
            obj = new ScanServiceState();
        }

        return obj;
    }

    /**
     * Gson creates instances through the no-argument constructor, so this 30000 default stays
     * whenever the stored JSON lacks the field.
     */
    private long regionAge = 30000L;

    private long awokenTime = 0;
    /**
     * Null means unset; Gson leaves null fields out of the JSON by default, so they load back as
     * null.
     */
    private Integer onTime = null;
    private Integer offTime = null;


    public Integer getOnTime() {
        return onTime;
    }

    public void setOnTime(Integer onTime) {
        this.onTime = onTime;
    }

    public Integer getOffTime() {
        return offTime;
    }

    public void setOffTime(Integer offTime) {
        this.offTime = offTime;
    }

    public long getAwokenTime() {
        return awokenTime;
    }

    public void setAwokenTime(long awokenTime) {
        this.awokenTime = awokenTime;
    }

    public ScanServiceState(List<Region> regions, boolean scanning, int scanType, long batteryMonitoringInterval, boolean batteryMonitoring) {
        this.regions = regions;
        this.scanning = scanning;
        this.scanType = scanType;
        this.batteryMonitoringInterval = batteryMonitoringInterval;
        this.batteryMonitoring = batteryMonitoring;
    }

    public long getRegionAge() {
        return regionAge;
    }

    public void setRegionAge(long regionAge) {
        this.regionAge = regionAge;
    }

    public ScanServiceState() {
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    public void setBatteryMonitoringInterval(long batteryMonitoringInterval) {
        this.batteryMonitoringInterval = batteryMonitoringInterval;
    }

    public void setBatteryMonitoring(boolean batteryMonitoring) {
        this.batteryMonitoring = batteryMonitoring;
    }

    public List<Region> getRegions() {
        // The empty list returned for a null field is not stored, so adding to it changes nothing;
        // call setRegions instead.
        return regions == null ? new ArrayList<>() : regions;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int getScanType() {
        return scanType;
    }

    public long getBatteryMonitoringInterval() {
        return batteryMonitoringInterval;
    }

    public boolean isBatteryMonitoring() {
        return batteryMonitoring;
    }
}
