// Stand-in for the platform's command GetModulesForComplexTool: the selected vehicle's modules.
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.List;

import stubs.platform.VehicleSelectionService;

public class GetModulesForComplexTool extends AbstractCommand<VehicleSelectionService, List<Module>, ComplexToolException> {

    public GetModulesForComplexTool(Application application) {
    }

    @Override
    public List<Module> execute(VehicleSelectionService receiver) {
        return receiver.getModules();
    }
}
