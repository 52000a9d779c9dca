/*
 * Per-module entry for a Mode 2 DTC read: address, network, GGDS flag and a list of strings.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

import java.util.ArrayList;
import java.util.List;

public class Mode2DTCInput {
   private int moduleAddr;
   private VehicleNetwork protocol;
   private boolean bGGDS;
   private List<String> contDtcList = new ArrayList<>();

   public Mode2DTCInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, List<String> contList) {
      this.moduleAddr = modAddr;
      this.protocol = prot;
      this.bGGDS = bGGDSflag;
      // Replaces the empty default list with the caller's list by reference, so a null argument
      // leaves the field null.
      this.contDtcList = contList;
   }

   public int getModuleAddr() {
      return moduleAddr;
   }
   
   public VehicleNetwork getVehicleNetworkProtocol() {
      return protocol;
   }
   
   public List<String> getContDTCList() {
      return contDtcList;
   }

   public boolean isGGDSModule() {
      return bGGDS;
   }
}
