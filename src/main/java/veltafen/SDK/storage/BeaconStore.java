/*
 * Contract for saving, reading and deleting beacon records in two sets, scan and prohibited. Reads
 * return maps keyed by MAC address, and deletions go by record id.
 */
package veltafen.SDK.storage;

import veltafen.SDK.util.LockingMap;

import java.util.Collection;
import java.util.List;

public interface BeaconStore {
    void saveScanRecords(Collection<BeaconRecord> beacons);

    LockingMap<String, BeaconRecord> getScanRecords();

    void saveProhibitedRecords(Collection<BeaconRecord> beacons);

    LockingMap<String, BeaconRecord> getProhibitedRecords(long age);

    void deleteScanRecords(List<Long> oldRecords);

    void deleteProhibitedRecords(List<Long> oldRecords);
}
