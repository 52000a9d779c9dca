// Stand-in for the platform's master DID list entry as a complex tool sees it: the DID, its signals, type and size.
package com.melbevan.otx.services.vehicle.model;

import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Did;

import java.util.List;

public class MdlDid {

    private final Did rndDid;
    private final List<Signal> signals;
    private final DidType type;
    private final int size;

    public MdlDid(Did rndDid, List<Signal> signals, DidType type, int size) {
        this.rndDid = rndDid;
        this.signals = signals;
        this.type = type;
        this.size = size;
    }

    public Did getRndDid() {
        return rndDid;
    }

    public List<Signal> getSignals() {
        return signals;
    }

    public DidType getType() {
        return type;
    }

    public int getSize() {
        return size;
    }
}
