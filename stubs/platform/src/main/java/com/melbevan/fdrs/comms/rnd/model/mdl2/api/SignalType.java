// Stand-in for the platform's master DID list signal; every one is also a master-list signal.
package com.melbevan.fdrs.comms.rnd.model.mdl2.api;

import com.melbevan.fdrs.masterlists.Signal;

import java.util.List;

public interface SignalType extends Signal {
    /** Lower case: "bytes", "ascii", "unsigned", ... */
    String getType();

    List<?> getConverterOverrides();

    String getMdlId();

    String getSignalId();

    /** The DID id, "0x" and hex digits. */
    String getDidName();

    String getConverterId();
}
