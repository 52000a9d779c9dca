// Stand-in for the platform's command ClearVehicleData: drops the selection and what was recorded for the vehicle.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

import stubs.platform.VehicleSelectionService;

public class ClearVehicleData extends AbstractCommand<VehicleSelectionService, Void, RuntimeException> {

    @Override
    public Void execute(VehicleSelectionService receiver) {
        receiver.clear();
        return null;
    }
}
