// Stand-in for the platform's command GetCurrentVin: the VIN of the selected vehicle, null before a selection.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

import stubs.platform.VehicleSelectionService;

public class GetCurrentVin extends AbstractCommand<VehicleSelectionService, String, RuntimeException> {

    @Override
    public String execute(VehicleSelectionService receiver) {
        return receiver.getSelectedVin();
    }
}
