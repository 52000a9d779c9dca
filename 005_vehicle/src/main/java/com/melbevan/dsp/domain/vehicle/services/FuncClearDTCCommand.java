/*
 * Command that collects the modules to clear and, when run against a ServiceProcessor, sends them
 * all in one functional clear request. Modules must be added before execute, because execute
 * passes the shared input as it stands at that moment.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

public class FuncClearDTCCommand extends AbstractCommand<ServiceProcessor, Void, VehicleCommsException>  {

	/**
	 * Final, so every add call accumulates into the same input for the life of the command.
	 */
	private final FuncRetrieveDTCInput requestData = new FuncRetrieveDTCInput();
	
	public void addModuleForDTCRequest(VehicleNetwork vehicleNetworkType, int nodeAddress, SpecificationCategory spec) {
	    requestData.addFuncRetrieveInputData(vehicleNetworkType, spec, nodeAddress);
	}
	

	@Override
	public Void execute(ServiceProcessor serviceProcessor) throws VehicleCommsException {
		// Clearing yields no data, so null is returned as the Void result; a failure surfaces only
		// as VehicleCommsException.
		serviceProcessor.clearAllDiagnosticTroubleCodesFunctional(requestData);
		return null;
	}

}
