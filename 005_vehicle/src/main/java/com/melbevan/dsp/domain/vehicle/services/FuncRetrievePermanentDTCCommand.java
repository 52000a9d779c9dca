/*
 * Command that collects modules for a functional permanent-DTC read and returns the codes the
 * ServiceProcessor then holds under the permanent key. Modules accumulate in one
 * FuncRetrieveDTCInput until execute, which issues the read and fetches the list afterwards.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

public class FuncRetrievePermanentDTCCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException> {

	private FuncRetrieveDTCInput requestData = new FuncRetrieveDTCInput();
	
	public void addModuleForDTCRequest(VehicleNetwork vehicleNetworkType, int nodeAddress, SpecificationCategory spec) {
		requestData.addFuncRetrieveInputData(vehicleNetworkType, spec, nodeAddress);
	}
	
	@Override
	public List<DiagnosticTroubleCode> execute(ServiceProcessor receiver) throws VehicleCommsException {
		receiver.readPermanentDiagnosticTroubleCodesFunctional(requestData);
		// Fetched separately after the read, so the read must come first; this key differs from
		// the other DTC commands' keys and selects the permanent set.
		return receiver.getDiagnosticTroubleCodes("DSP_PERMANENT");
	}
}
