/*
 * Parameters for one on-demand DTC routine on one module: address, network, GGDS flag, routine
 * number, timeout in seconds and a delay in milliseconds before results are requested. Only the
 * delay can change after construction, and it starts at zero.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

public class OnDemandDTCInput {
   private int moduleAddr;
   private VehicleNetwork protocol;
   private boolean bGGDS;
   private int nRoutineNum;
   private int nRoutineTimeOutSec;
   private int delayBeforeRequestResultsMs;

   public OnDemandDTCInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, int nRoutNum, int nTimeout) {
      this.moduleAddr = modAddr;
      this.protocol = prot;
      this.bGGDS = bGGDSflag;
      this.nRoutineNum = nRoutNum;
      this.nRoutineTimeOutSec = nTimeout;
      this.delayBeforeRequestResultsMs = 0;
   }

   public int getModuleAddr() {
      return moduleAddr;
   }

   public VehicleNetwork getVehicleNetworkProtocol() {
      return protocol;
   }

   public int getRoutineNumber() {
      return nRoutineNum;
   }

   public int getRoutineTimeOutSecond() {
      return nRoutineTimeOutSec;
   }

   public boolean isGGDSModule() {
      return bGGDS;
   }

   public int getDelayBeforeRequestResultsMs() {
      return delayBeforeRequestResultsMs;
   }

   /**
    * Not checked, so a negative value is stored as given.
    */
   public void setDelayBeforeRequestResultsMs(int nDelayBeforeReqResultsMs) {
      this.delayBeforeRequestResultsMs = nDelayBeforeReqResultsMs;
   }
}
