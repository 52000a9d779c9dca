/*
 * Accumulates module and PID pairs for a PID read. It groups specification categories by network,
 * keeps one ReadPIDInput per call in order, and holds a functional flag. Before either view is
 * updated, the network is checked against the VirtualNetwork singleton: a known module on DOIP
 * overrides the network the caller passed.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ReadMultiplePIDsInput {
   private HashMap<VehicleNetwork, HashSet<SpecificationCategory>> networkSpecMap = new HashMap<>();
   private List<ReadPIDInput> allModuleRequestData = new ArrayList<>();
   private boolean functional;
   
   /**
    * The field is reset and then set through setFunctional, so the constructor argument alone
    * decides the flag.
    */
   public ReadMultiplePIDsInput(boolean isFunctional )
   {
       this.functional = false;
       setFunctional( isFunctional );
   }

   public void addReadPIDInputData(VehicleNetwork protocolFromSPHS, SpecificationCategory spec, int nodeAddress, int nPIDAddr) {
   	   VehicleNetwork vehicleNetworkType = protocolFromSPHS;
	   // Looks up the module by address; if none is known, the passed network is used unchanged.
	   // For example, if the caller passes some other network but the module at that address
	   // reports DOIP, both the map and the list entry use DOIP.
	   BaseModule module = VirtualNetwork.getInstance().getModule(nodeAddress);
	   if ((module != null) && (module.getNetworkProtocol().equals(VehicleNetwork.DOIP))) {
		   vehicleNetworkType = VehicleNetwork.DOIP;
	   }
   	
      if (!networkSpecMap.containsKey(vehicleNetworkType)) {
         networkSpecMap.put(vehicleNetworkType, new HashSet<>());
      }
      // Categories form a set per network, so a repeat on one network is kept once, while the list
      // below grows on every call.
      networkSpecMap.get(vehicleNetworkType).add(spec);

      allModuleRequestData.add(new ReadPIDInput(nodeAddress, vehicleNetworkType, isGGDSModule(spec), nPIDAddr));
   }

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
    * Named like the DTC input's getter, but returns this PID request's live map.
    */
   public Map<VehicleNetwork, HashSet<SpecificationCategory>> getFuncRetrieveInput() {
      return networkSpecMap;
   }

   public List<ReadPIDInput> getAllModuleData() {
      return allModuleRequestData;
   }

   public void setFunctional( boolean isFunctional )
   {
       this.functional = isFunctional;
   }
   
   public boolean isFunctional()
   {
       return functional;
   }
   
}
