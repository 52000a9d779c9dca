// Stand-in for the platform's access to a read master DID list (MDL2), used by the queries.
package com.melbevan.fdrs.comms.rnd.resource.mdl2;

import stubs.platform.MasterDidList;

public class Mdl2ResourceRetriever {

    private final MasterDidList list;

    public Mdl2ResourceRetriever(MasterDidList list) {
        this.list = list;
    }

    public MasterDidList getList() {
        return list;
    }
}
