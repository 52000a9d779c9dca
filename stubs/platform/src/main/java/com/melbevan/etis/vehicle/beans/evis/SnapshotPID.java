// Stand-in for the platform's one DID value of a snapshot.
package com.melbevan.etis.vehicle.beans.evis;

public class SnapshotPID {

    private final String name;
    private final String value;
    private final String unit;
    private final String didHex;

    public SnapshotPID(String name, String value, String unit, String didHex) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.didHex = didHex;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getDidHex() {
        return didHex;
    }
}
