/*
 * Asks one module for the DTCs in a given readiness group. addReadinessGroupToRequest stores a
 * single DtcReadinessInput, and execute passes it to reportDtcByReadinessGroupIdentifier. It then
 * reads back the codes stored under the DSP_READINESSGROUP key.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;

import java.util.List;

public class RetrieveDtcByReadinessGroupCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException>
{
    private DtcReadinessInput requestData;
    
    public RetrieveDtcByReadinessGroupCommand()
    {
    }
    
	public void addReadinessGroupToRequest(int modAddr, VehicleNetwork protocol, int readinessGroup)
	{
		// Replaces any earlier request, so only the last group added is sent; if this is never
		// called, execute passes null.
		this.requestData = new DtcReadinessInput(modAddr, protocol, readinessGroup);
	}

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor serviceProcessor) throws VehicleCommsException
    {
    	serviceProcessor.reportDtcByReadinessGroupIdentifier(this.requestData);
    	
        return serviceProcessor.getDiagnosticTroubleCodes("DSP_READINESSGROUP");
    }
}
