// Stand-in for the platform's query filter by DID id, module address and program id.
package com.melbevan.fdrs.comms.rnd.query.jvdl.api;

public interface IdAndNodeAddressAndProcUidFilter {

    void setId(String id);

    void setNodeAddress(String nodeAddress);

    void setProcUid(String procUid);
}
