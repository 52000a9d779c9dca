// Stand-in for the platform's command SelectVehicleWithTemplate: selects the vehicle of a VIN; the template is not used.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.template.VehicleTemplate;

import stubs.platform.VehicleSelectionService;

public class SelectVehicleWithTemplate extends AbstractCommand<VehicleSelectionService, Void, RuntimeException> {

    private final String vin;

    public SelectVehicleWithTemplate(String vin, VehicleTemplate template) {
        this.vin = vin;
    }

    @Override
    public Void execute(VehicleSelectionService receiver) {
        receiver.select(vin);
        return null;
    }
}
