// Stand-in for the platform's command IsLastSelectedVin: whether a vehicle is selected from before.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

import stubs.platform.VehicleSelectionService;

public class IsLastSelectedVin extends AbstractCommand<VehicleSelectionService, Boolean, RuntimeException> {

    @Override
    public Boolean execute(VehicleSelectionService receiver) {
        return receiver.getSelectedVin() != null;
    }
}
