// Stand-in for the platform's query filter by DID id ("0x" + 4 hex digits).
package com.melbevan.fdrs.comms.rnd.query.mdl2.api;

public interface IdFilter {

    void setId(String id);
}
