// Stand-in for the platform's master DID list entry.
package com.melbevan.fdrs.comms.rnd.model.mdl2.api;

import java.util.List;

public interface Did {
    /** "0x" and four hex digits. */
    String getId();

    /** A DID type name, e.g. "PACKETED". */
    String getType();

    Integer getSize();

    List<SignalType> getSignalTypes();
}
