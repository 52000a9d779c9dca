// Stand-in for the platform's physical channel, shared by logical channels to single ECUs or groups.
package com.melbevan.etis.runtime.vci.j2534.mux;

import com.melbevan.etis.runtime.vci.j2534.mux.endpoint.Endpoint;

public interface PhysicalChannel {
    /** The logical channel to the endpoint, or null when it cannot be reached. */
    LogicalChannel getLogicalChannel(Endpoint endpoint);

    void activateRouting(Endpoint endpoint);
}
