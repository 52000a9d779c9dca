/*
 * Builds a batch DTC read. Callers add one RetrieveDTCInput per module, and execute hands the
 * whole list to the ServiceProcessor's readDiagnosticTroubleCodes. It then fetches the results
 * from the processor under either the historical or the continuous request key. The command keeps
 * its list between calls, so executing twice resends every module added so far.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.List;

public class RetrieveDTCCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException>
{
    /**
     * Grows with each addModuleForDTCRequest call and is not cleared anywhere in this class,
     * including by the setter.
     */
    private List<RetrieveDTCInput> requestData = new ArrayList<RetrieveDTCInput>();
    private boolean bHistoricalDTC = false;
    
    public RetrieveDTCCommand() 
    {
    }
    
    public void addModuleForDTCRequest(int moduleAddr, VehicleNetwork protocol, SpecificationCategory spec, boolean bHistoricalDTCReq)
    {
    	// Each call overwrites the shared flag, so the last module added decides which result key
    	// execute reads, even though each input keeps its own flag.
    	bHistoricalDTC = bHistoricalDTCReq;
        requestData.add(new RetrieveDTCInput(moduleAddr, protocol, this.isGGDSModule(spec), bHistoricalDTCReq));
    }

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor serviceProcessor) throws VehicleCommsException 
    {
    	serviceProcessor.readDiagnosticTroubleCodes(requestData);
    	
        return serviceProcessor.getDiagnosticTroubleCodes(bHistoricalDTC?ServiceProcessor.DSP_HISTORICAL:ServiceProcessor.DSP_CONTDTC);
    }

    private boolean isGGDSModule(SpecificationCategory spec)
    {
    	return (spec == SpecificationCategory.GGDS || spec == SpecificationCategory.VW_GGDS  || spec == SpecificationCategory.VW_GGDS_2
    		|| spec == SpecificationCategory.JMC_GGDS || spec == SpecificationCategory.JMC_GGDS_2 || spec == SpecificationCategory.JMC_GGDS_3 || spec == SpecificationCategory.JMC_GGDS_4);
    }
    
    public boolean isbHistoricalDTC() {
		return bHistoricalDTC;
	}

	public void setbHistoricalDTC(boolean bHistoricalDTC) {
		this.bHistoricalDTC = bHistoricalDTC;
	}
}
