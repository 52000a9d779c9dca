/*
 * Command that builds one Mode2DTCInput per added module and, on execute, asks the
 * ServiceProcessor to read Mode 2 DTCs for the whole list before returning the codes stored under
 * the Mode 2 key. Each module carries its own list of strings, passed straight through.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.List;

public class Mode2DTCCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException> {

    private List<Mode2DTCInput> requestData = new ArrayList<>();

    public void addModuleForDTCRequest(int nModuleAddr, VehicleNetwork vehicleNetworkType, SpecificationCategory spec, List<String> contList) {
        // Each call appends one entry. The GGDS flag is worked out here from the category, so
        // Mode2DTCInput receives only the flag and never the category.
        requestData.add(new Mode2DTCInput(nModuleAddr, vehicleNetworkType, isGGDSModule(spec), contList));
    }

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor receiver) throws VehicleCommsException {
        receiver.readMode2DiagnosticTroubleCodes(requestData);
        // Fetched after the read, so the two receiver calls must keep this order.
        return receiver.getDiagnosticTroubleCodes("DSP_MODE2");
    }

    /**
     * The same seven-category test as the other inputs use; for example VW_GGDS_2 gives true and
     * any unlisted category gives false.
     */
    private boolean isGGDSModule(final SpecificationCategory spec) {
        if (spec == SpecificationCategory.GGDS || spec == SpecificationCategory.VW_GGDS ||
            spec == SpecificationCategory.VW_GGDS_2 || spec == SpecificationCategory.JMC_GGDS ||
            spec == SpecificationCategory.JMC_GGDS_2 || spec == SpecificationCategory.JMC_GGDS_3 ||
            spec == SpecificationCategory.JMC_GGDS_4) {
            return true;
        }
        return false;
    }
}
