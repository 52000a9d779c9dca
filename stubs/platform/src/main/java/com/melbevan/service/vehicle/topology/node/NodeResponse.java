// Stand-in for the platform's record of one topology node and what it answered.
package com.melbevan.service.vehicle.topology.node;

import com.melbevan.service.vehicle.topology.did.DidResponse;

import java.util.Collection;

public interface NodeResponse {

    Node getNode();

    boolean hasResponses();

    boolean hasGatewayChildren();

    Collection<NodeResponse> getGatewayChildren();

    Collection<DidResponse> getDidResponses();

    NodeResponseStatus getResponseStatus();
}
