/*
 * Command that queues per-module on-demand DTC requests, each with a routine number and timeout,
 * and on execute has the ServiceProcessor run them all before returning the codes held under the
 * on-demand key.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.List;

public class OnDemandDTCCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException>{

	private List<OnDemandDTCInput> requestData = new ArrayList<>();
	
    public void addModuleForDTCRequest(int nModuleAddr, VehicleNetwork vehicleNetworkType, SpecificationCategory spec, int nRoutNum, int nRoutTimeOut) {
    	// The GGDS flag is resolved from the category here, and each new input starts with a zero
    	// delay before results.
    	requestData.add(new OnDemandDTCInput( nModuleAddr, vehicleNetworkType, isGGDSModule(spec), nRoutNum, nRoutTimeOut));
	}

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor receiver) throws VehicleCommsException {
   	    receiver.readOnDemandDiagnosticTroubleCodes(requestData);
        // Fetched after the read, so the two receiver calls must keep this order.
        return receiver.getDiagnosticTroubleCodes("DSP_ONDEMAND");
    }
    
    /**
     * True only for the seven GGDS-family categories listed; any other value gives false.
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
