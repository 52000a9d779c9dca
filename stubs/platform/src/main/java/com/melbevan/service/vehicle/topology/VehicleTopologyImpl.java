// Stand-in for the platform's vehicle topology: the current DID list (CDL) and the vehicle-read list (VRCDL).
package com.melbevan.service.vehicle.topology;

import com.melbevan.service.vehicle.topology.node.NodeResponse;

import java.util.Set;

public class VehicleTopologyImpl {

    private final Set<NodeResponse> currentDidList;
    private Set<NodeResponse> vehicleCurrentDidList;

    public VehicleTopologyImpl(Set<NodeResponse> currentDidList) {
        this.currentDidList = currentDidList;
    }

    public Set<NodeResponse> getCurrentDidList() {
        return currentDidList;
    }

    /** Null until the vehicle has been read. */
    public Set<NodeResponse> getVehicleCurrentDidList() {
        return vehicleCurrentDidList;
    }

    public void setVehicleReadCurrentDidList(TopologyReadState state, Set<NodeResponse> list) {
        this.vehicleCurrentDidList = list;
    }
}
