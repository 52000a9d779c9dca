/*
 * Accumulates the modules for a functional DTC request in two views: the specification categories
 * seen on each vehicle network, and one per-module entry in call order. Commands feed it through
 * addFuncRetrieveInputData, and a ServiceProcessor later reads both views through the getters.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FuncRetrieveDTCInput {

    /**
     * Maps each network to the distinct categories seen on it, so a category repeated on the same
     * network is stored once.
     */
    private HashMap<VehicleNetwork, HashSet<SpecificationCategory>> networkSpecMap = new HashMap<>();
    private List<RetrieveDTCInput> allModuleRequestData = new ArrayList<>();

    public void addFuncRetrieveInputData(VehicleNetwork vehicleNetworkType, SpecificationCategory spec, int nodeAddress) {
    	
        if (!networkSpecMap.containsKey(vehicleNetworkType)) {
			networkSpecMap.put(vehicleNetworkType, new HashSet<>());
		}
		networkSpecMap.get(vehicleNetworkType).add(spec);
		
        // Unlike the map, this list keeps duplicates: adding the same module twice gives two
        // entries. The last constructor argument is always false here.
        allModuleRequestData.add(new RetrieveDTCInput(nodeAddress, vehicleNetworkType, isGGDSModule(spec), false));
    }
    
    /**
     * True only for the seven GGDS-family categories listed; any other value, including null,
     * gives false.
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

    /**
     * Returns the live map, so a caller's changes alter this input.
     */
    public Map<VehicleNetwork, HashSet<SpecificationCategory>> getFuncRetrieveInput() {
		return networkSpecMap;
	}
    
    public List<RetrieveDTCInput> getAllModuleData() {
		return allModuleRequestData;
	}
}
