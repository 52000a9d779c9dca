// Stand-in for the platform's topology node bean.
package com.melbevan.service.vehicle.topology.node;

import java.util.LinkedHashSet;
import java.util.Set;

public class NodeImpl implements Node {

    private final String name;
    private final int address;
    private final Set<NetworkType> networks;
    private final SpecificationCategory specificationCat;
    private final GatewayType gatewayType;
    private final int gatewayNodeId;

    public NodeImpl(String name, int address, Set<NetworkType> networks, SpecificationCategory specificationCat,
            GatewayType gatewayType, int gatewayNodeId) {
        this.name = name;
        this.address = address;
        this.networks = new LinkedHashSet<>(networks);
        this.specificationCat = specificationCat;
        this.gatewayType = gatewayType;
        this.gatewayNodeId = gatewayNodeId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public String getAddressAsString() {
        return Integer.toHexString(address).toUpperCase();
    }

    @Override
    public int getGatewayNodeId() {
        return gatewayNodeId;
    }

    @Override
    public SpecificationCategory getSpecificationCat() {
        return specificationCat;
    }

    @Override
    public GatewayType getGatewayType() {
        return gatewayType;
    }

    @Override
    public Set<NetworkType> getNetworks() {
        return networks;
    }
}
