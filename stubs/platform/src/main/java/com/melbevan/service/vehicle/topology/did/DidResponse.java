// Stand-in for the platform's response of a topology node to one DID.
package com.melbevan.service.vehicle.topology.did;

import com.melbevan.service.vehicle.topology.part.DidResponseMessage;

import java.util.Set;

public interface DidResponse {

    Did getDid();

    Set<DidResponse> getComplianceDids();

    /** Null when the DID gave no value. */
    DidResponseMessage getResponse();

    String getFailureData();
}
