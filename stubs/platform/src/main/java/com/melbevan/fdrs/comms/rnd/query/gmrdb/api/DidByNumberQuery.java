// Stand-in for the platform's master list query DidByNumberQuery: the GMRDB DID of a number.
package com.melbevan.fdrs.comms.rnd.query.gmrdb.api;

import com.melbevan.fdrs.comms.rnd.query.api.QueryException;

public interface DidByNumberQuery {

    /** The filter to set before execute(). */
    Object getQueryFilter();

    Object execute() throws QueryException;
}
