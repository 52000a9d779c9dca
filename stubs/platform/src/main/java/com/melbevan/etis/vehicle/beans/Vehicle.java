// Stand-in for the platform's vehicle bean: VIN, topology and features.
package com.melbevan.etis.vehicle.beans;

import com.melbevan.service.vehicle.topology.VehicleTopologyImpl;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;

import java.util.HashSet;
import java.util.Set;

public class Vehicle {

    private Vin vin;
    private final VehicleTopologyImpl topology;
    private final Set<String> features = new HashSet<>();

    public Vehicle(Vin vin, VehicleTopologyImpl topology) {
        this.vin = vin;
        this.topology = topology;
    }

    public Vin getVin() {
        return vin;
    }

    protected void setVinValue(Vin vin) {
        this.vin = vin;
    }

    public VehicleTopologyImpl getTopology() throws TopologyDataException {
        if (topology == null) {
            throw new TopologyDataException("No topology for vehicle " + (vin == null ? null : vin.getVin()));
        }
        return topology;
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }
}
