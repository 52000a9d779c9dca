// Stand-in for the platform's command GetVehicleModelSubmitted: whether the selected vehicle's model was submitted.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.exception.VehicleSubmitException;

import stubs.platform.VehicleSelectionService;

public class GetVehicleModelSubmitted extends AbstractCommand<VehicleSelectionService, Boolean, VehicleSubmitException> {

    @Override
    public Boolean execute(VehicleSelectionService receiver) {
        return receiver.isSubmitted();
    }
}
