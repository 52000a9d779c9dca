/*
 * Collects modules for a UDS permanent DTC read into one FuncRetrieveDTCInput. On execute, it
 * passes that input to readUDSPermanentDiagnosticTroubleCodes, then fetches the codes the
 * processor holds under DSP_PERMANENT.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.List;

public class RetrieveUDSPermanentDTCCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException>
{
    private FuncRetrieveDTCInput requestData = new FuncRetrieveDTCInput();
    
    public RetrieveUDSPermanentDTCCommand()
    {
    }
    
	public void addModuleForDTCRequest(VehicleNetwork protocol, int nodeAddress, SpecificationCategory spec)
	{
		// The callee takes its arguments in a different order from this method: protocol, spec,
		// then address.
		this.requestData.addFuncRetrieveInputData(protocol, spec, nodeAddress);
	}

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor serviceProcessor) throws VehicleCommsException
    {
    	serviceProcessor.readUDSPermanentDiagnosticTroubleCodes(this.requestData);
    	
        // Runs after the read so that the returned list reflects this request.
        return serviceProcessor.getDiagnosticTroubleCodes(ServiceProcessor.DSP_PERMANENT);
    }
}
