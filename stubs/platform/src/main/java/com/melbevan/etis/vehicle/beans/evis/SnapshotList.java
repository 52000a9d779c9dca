// Stand-in for the platform's list bean of Snapshot records.
package com.melbevan.etis.vehicle.beans.evis;

import java.util.ArrayList;
import java.util.List;

public class SnapshotList {

    private final List<Snapshot> items = new ArrayList<>();

    /** The live, mutable list. */
    public List<Snapshot> getSnapshots() {
        return items;
    }
}
