/*
 * Per-module entry for reading one PID: address, network, GGDS flag and PID address, plus a
 * specification category that can be set later.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

public class ReadPIDInput {
   private int moduleAddr;
   private VehicleNetwork protocol;
   private boolean bGGDS;
   private int nPIDAddr;
   /**
    * Not set by the constructor and stays null until setSpec is called, so callers of getSpec must
    * allow for null.
    */
   private SpecificationCategory spec = null;

   public ReadPIDInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, int nPIDAddress) {
      this.moduleAddr = modAddr;
      this.protocol = prot;
      this.bGGDS = bGGDSflag;
      this.nPIDAddr = nPIDAddress;
   }

   public int getModuleAddr() {
      return moduleAddr;
   }

   public VehicleNetwork getVehicleNetworkProtocol() {
      return protocol;
   }

   public int getPIDAddress() {
      return nPIDAddr;
   }

   public boolean isGGDSModule() {
      return bGGDS;
   }
   
   public SpecificationCategory getSpec() {
	   return spec;
   }
   
   public void setSpec(final SpecificationCategory spec) {
	   this.spec = spec;
   }
}
