// Stand-in for the platform's command SubmitReadVins: the user's choice among the VINs read from the vehicle.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.List;
import java.util.Map;

import stubs.platform.VehicleSelectionService;

public class SubmitReadVins extends AbstractCommand<VehicleSelectionService, String, RuntimeException> {

    /** Why the VINs are submitted. */
    public enum Reason {
        VEHICLE_RECONNECTED, VEHICLE_SELECTED
    }

    private final Map<String, List<Module>> vins;

    public SubmitReadVins(Map<String, List<Module>> vins, Reason reason) {
        this.vins = vins;
    }

    @Override
    public String execute(VehicleSelectionService receiver) {
        return receiver.chooseVin(vins.keySet());
    }
}
