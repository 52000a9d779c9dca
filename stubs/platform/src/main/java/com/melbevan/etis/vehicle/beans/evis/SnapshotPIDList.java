// Stand-in for the platform's list bean of SnapshotPID records.
package com.melbevan.etis.vehicle.beans.evis;

import java.util.ArrayList;
import java.util.List;

public class SnapshotPIDList {

    private final List<SnapshotPID> items = new ArrayList<>();

    /** The live, mutable list. */
    public List<SnapshotPID> getSnapshotPIDs() {
        return items;
    }
}
