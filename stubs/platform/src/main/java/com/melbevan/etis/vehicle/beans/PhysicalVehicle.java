// Stand-in for the platform's vehicle bean that records what was read from the vehicle.
package com.melbevan.etis.vehicle.beans;

import com.melbevan.etis.vehicle.beans.evis.EvisData;
import com.melbevan.service.vehicle.topology.VehicleTopologyImpl;

public class PhysicalVehicle extends Vehicle {

    private EvisData evisData;

    public PhysicalVehicle(Vin vin, VehicleTopologyImpl topology) {
        super(vin, topology);
    }

    public void setVin(Vin vin) {
        setVinValue(vin);
    }

    public void setEvisData(EvisData evisData) {
        this.evisData = evisData;
    }
}
