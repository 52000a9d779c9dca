// Stand-in for the platform's master list query SignalsByNodeAddressProcUidAndDidIdQuery: the JV DID list signals of a module, program and DID id.
package com.melbevan.fdrs.comms.rnd.query.jvdl.api;

import com.melbevan.fdrs.comms.rnd.query.api.QueryException;

public interface SignalsByNodeAddressProcUidAndDidIdQuery {

    /** The filter to set before execute(). */
    Object getQueryFilter();

    Object execute() throws QueryException;
}
