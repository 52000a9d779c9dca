// Stand-in for the platform's query filter by DID id and specification category name.
package com.melbevan.fdrs.comms.rnd.query.mdl2.api;

public interface IdAndSpecFilter {

    void setId(String id);

    void setSpec(String spec);
}
