/*
 * Collects PID writes for several modules. Each addWritePIDInputData call records the spec
 * category under its protocol in networkSpecMap. It also appends a WritePIDInput, flagged when the
 * spec is one of the GGDS categories, to the ordered list that getAllModuleData exposes for
 * ServiceProcessor.writePidByIdentifier.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WriteMultiplePIDsInput
{
    private HashMap<VehicleNetwork, HashSet<SpecificationCategory>> networkSpecMap = new HashMap<VehicleNetwork, HashSet<SpecificationCategory>>();
    private List<WritePIDInput> allModuleRequestData = new ArrayList<WritePIDInput>();

    public WriteMultiplePIDsInput()
    {
    }
    
	public void addWritePIDInputData(VehicleNetwork protocol, SpecificationCategory spec, int nodeAddress, int nPIDAddr, ByteCollection pidValue)
	{
		// Creates the set on a protocol's first use; a repeated spec for that protocol adds
		// nothing, since the set is a HashSet.
		if (!networkSpecMap.containsKey(protocol))
		{
			networkSpecMap.put(protocol, new HashSet<SpecificationCategory>());
		}
		
		networkSpecMap.get(protocol).add(spec);
		
		this.allModuleRequestData.add(new WritePIDInput(nodeAddress, protocol, this.isGGDSModule(spec), nPIDAddr, pidValue));
	}

    private boolean isGGDSModule(SpecificationCategory spec)
    {
        return (spec == SpecificationCategory.GGDS || spec == SpecificationCategory.VW_GGDS || spec == SpecificationCategory.VW_GGDS_2
            || spec == SpecificationCategory.JMC_GGDS || spec == SpecificationCategory.JMC_GGDS_2
		|| spec == SpecificationCategory.JMC_GGDS_3 || spec == SpecificationCategory.JMC_GGDS_4);
    }
    
    public List<WritePIDInput> getAllModuleData() //nodeAddress, did, rawData
    {
    	// Returns the field itself rather than a copy, so changes made by the caller show up here.
    	return this.allModuleRequestData; 
    }
    
}
