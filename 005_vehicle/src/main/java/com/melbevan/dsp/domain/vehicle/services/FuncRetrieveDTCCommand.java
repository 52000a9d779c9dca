/*
 * Command that collects modules for a functional DTC read and returns the codes the
 * ServiceProcessor holds after it. Each addModuleForDTCRequest call appends one module, and
 * execute sends them all in a single request before reading back the result list.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

public class FuncRetrieveDTCCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException> {

	private FuncRetrieveDTCInput requestData = new FuncRetrieveDTCInput();
	
	public void addModuleForDTCRequest(VehicleNetwork vehicleNetworkType, int nodeAddress, SpecificationCategory spec) {
		requestData.addFuncRetrieveInputData(vehicleNetworkType, spec, nodeAddress);
	}
	
	@Override
	public List<DiagnosticTroubleCode> execute(final ServiceProcessor receiver) throws VehicleCommsException {
		receiver.readDiagnosticTroubleCodesFunctional(requestData);
		// Codes are fetched from the receiver under this key after the read, not returned by the
		// read call itself, so the read must run first.
		return receiver.getDiagnosticTroubleCodes("DSP_CONTDTC");
	}
}
