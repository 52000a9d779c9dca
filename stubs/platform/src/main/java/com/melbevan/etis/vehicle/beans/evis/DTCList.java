// Stand-in for the platform's list bean of DTC records.
package com.melbevan.etis.vehicle.beans.evis;

import java.util.ArrayList;
import java.util.List;

public class DTCList {

    private final List<DTC> items = new ArrayList<>();

    /** The live, mutable list. */
    public List<DTC> getDTCs() {
        return items;
    }
}
