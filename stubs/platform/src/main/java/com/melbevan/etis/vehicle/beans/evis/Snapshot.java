// Stand-in for the platform's DTC snapshot of the vehicle report.
package com.melbevan.etis.vehicle.beans.evis;

public class Snapshot {

    private final String event;
    private final byte[] rawData;
    private SnapshotPIDList snapshotPIDList;

    public Snapshot(String event, byte[] rawData) {
        this.event = event;
        this.rawData = rawData == null ? null : rawData.clone();
    }

    public String getEvent() {
        return event;
    }

    public byte[] getRawData() {
        return rawData == null ? null : rawData.clone();
    }

    public SnapshotPIDList getSnapshotPIDList() {
        return snapshotPIDList;
    }

    public void setSnapshotPIDList(SnapshotPIDList snapshotPIDList) {
        this.snapshotPIDList = snapshotPIDList;
    }
}
