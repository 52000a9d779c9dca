// Stand-in for the platform's master list query SignalByDidIdAndSpecQuery: the signals of a DID id for a specification category.
package com.melbevan.fdrs.comms.rnd.query.mdl2.api;

import com.melbevan.fdrs.comms.rnd.query.api.QueryException;

public interface SignalByDidIdAndSpecQuery {

    /** The filter to set before execute(). */
    Object getQueryFilter();

    Object execute() throws QueryException;
}
