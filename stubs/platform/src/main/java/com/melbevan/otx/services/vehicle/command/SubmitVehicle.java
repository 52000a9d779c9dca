// Stand-in for the platform's command SubmitVehicle: records that the vehicle model was submitted.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.exception.VehicleSubmitException;

import stubs.platform.VehicleSelectionService;

public class SubmitVehicle extends AbstractCommand<VehicleSelectionService, Void, VehicleSubmitException> {

    private final Vehicle vehicle;

    public SubmitVehicle(Vehicle vehicle, Application application, boolean networkTest) {
        this.vehicle = vehicle;
    }

    @Override
    public Void execute(VehicleSelectionService receiver) {
        receiver.submitted(vehicle);
        return null;
    }
}
