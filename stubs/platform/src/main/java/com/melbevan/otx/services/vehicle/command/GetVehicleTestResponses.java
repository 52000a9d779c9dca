// Stand-in for the platform's command GetVehicleTestResponses: the stored module test responses (null if none).
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.etis.vehicle.beans.evis.TestResponseList;
import com.melbevan.otx.command.AbstractCommand;

import stubs.platform.VehicleSelectionService;

public class GetVehicleTestResponses extends AbstractCommand<VehicleSelectionService, TestResponseList, RuntimeException> {

    @Override
    public TestResponseList execute(VehicleSelectionService receiver) {
        return receiver.getVehicleData().getEvisData().getTestResponseList();
    }
}
