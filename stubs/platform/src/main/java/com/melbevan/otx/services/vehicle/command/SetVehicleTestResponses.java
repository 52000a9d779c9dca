// Stand-in for the platform's command SetVehicleTestResponses: stores the module test responses in the vehicle data.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.etis.vehicle.beans.evis.TestResponseList;
import com.melbevan.otx.command.AbstractCommand;

import stubs.platform.VehicleSelectionService;

public class SetVehicleTestResponses extends AbstractCommand<VehicleSelectionService, Void, RuntimeException> {

    private final TestResponseList testResponses;

    public SetVehicleTestResponses(TestResponseList testResponses) {
        this.testResponses = testResponses;
    }

    @Override
    public Void execute(VehicleSelectionService receiver) {
        receiver.getVehicleData().getEvisData().setTestResponseList(testResponses);
        return null;
    }
}
