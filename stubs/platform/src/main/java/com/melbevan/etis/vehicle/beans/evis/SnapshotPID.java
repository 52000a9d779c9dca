// Stand-in for the platform's one DID value of a snapshot.
package com.melbevan.etis.vehicle.beans.evis;

public class SnapshotPID {

    private final String value;

    public SnapshotPID(String name, String value, String unit, String didHex) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
