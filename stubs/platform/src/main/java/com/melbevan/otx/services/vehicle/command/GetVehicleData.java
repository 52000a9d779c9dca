// Stand-in for the platform's command GetVehicleData: the data of the selected vehicle, the same object each call.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.VehicleData;

import stubs.platform.VehicleSelectionService;

public class GetVehicleData extends AbstractCommand<VehicleSelectionService, VehicleData, RuntimeException> {

    @Override
    public VehicleData execute(VehicleSelectionService receiver) {
        return receiver.getVehicleData();
    }
}
