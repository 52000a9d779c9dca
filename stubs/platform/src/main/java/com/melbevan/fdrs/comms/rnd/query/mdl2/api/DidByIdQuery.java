// Stand-in for the platform's master list query DidByIdQuery: the DID of an id ("0x" + 4 hex digits), null if absent.
package com.melbevan.fdrs.comms.rnd.query.mdl2.api;

import com.melbevan.fdrs.comms.rnd.query.api.QueryException;

public interface DidByIdQuery {

    /** The filter to set before execute(). */
    Object getQueryFilter();

    Object execute() throws QueryException;
}
