// Stand-in for the platform's topology node (a module of the vehicle).
package com.melbevan.service.vehicle.topology.node;

import java.util.Set;

public interface Node {

    String getName();

    int getAddress();

    /** Upper-case hex, e.g. "7E0". */
    String getAddressAsString();

    int getGatewayNodeId();

    SpecificationCategory getSpecificationCat();

    GatewayType getGatewayType();

    Set<NetworkType> getNetworks();
}
