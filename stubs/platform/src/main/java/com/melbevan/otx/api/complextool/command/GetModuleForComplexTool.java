// Stand-in for the platform's command GetModuleForComplexTool: the selected vehicle's module at an address (null if none).
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Module;

import stubs.platform.VehicleSelectionService;

public class GetModuleForComplexTool extends AbstractCommand<VehicleSelectionService, Module, ComplexToolException> {

    private final int nodeAddress;

    public GetModuleForComplexTool(int nodeAddress, Application application) {
        this.nodeAddress = nodeAddress;
    }

    @Override
    public Module execute(VehicleSelectionService receiver) {
        for (Module module : receiver.getModules()) {
            if (module.getNodeAddress() == nodeAddress) {
                return module;
            }
        }
        return null;
    }
}
