// Stand-in for the platform's master list query SignalByDidIdQuery: the signals of a DID id, a new mutable list.
package com.melbevan.fdrs.comms.rnd.query.mdl2.api;

import com.melbevan.fdrs.comms.rnd.query.api.QueryException;

public interface SignalByDidIdQuery {

    /** The filter to set before execute(). */
    Object getQueryFilter();

    Object execute() throws QueryException;
}
