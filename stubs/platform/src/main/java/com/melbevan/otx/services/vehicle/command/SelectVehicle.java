// Stand-in for the platform's command SelectVehicle: selects the vehicle of a VIN (VehicleServiceException if unknown).
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

import stubs.platform.VehicleSelectionService;

public class SelectVehicle extends AbstractCommand<VehicleSelectionService, Void, RuntimeException> {

    private final String vin;

    public SelectVehicle(String vin) {
        this.vin = vin;
    }

    @Override
    public Void execute(VehicleSelectionService receiver) {
        receiver.select(vin);
        return null;
    }
}
