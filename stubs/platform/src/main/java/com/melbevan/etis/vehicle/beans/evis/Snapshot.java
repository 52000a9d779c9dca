// Stand-in for the platform's DTC snapshot of the vehicle report.
package com.melbevan.etis.vehicle.beans.evis;

public class Snapshot {

    private SnapshotPIDList snapshotPIDList;

    public Snapshot(String event, byte[] rawData) {
    }

    public SnapshotPIDList getSnapshotPIDList() {
        return snapshotPIDList;
    }

    public void setSnapshotPIDList(SnapshotPIDList snapshotPIDList) {
        this.snapshotPIDList = snapshotPIDList;
    }
}
