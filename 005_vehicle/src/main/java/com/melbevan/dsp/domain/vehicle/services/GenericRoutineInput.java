/*
 * Parameters for running one routine on one module: address, network, GGDS flag, routine number,
 * two timeouts in seconds, routine data and a delay in milliseconds before results are requested.
 * Every value except the delay is fixed at construction. The delay starts at zero, and only
 * setDelayBeforeRequestResultsMs changes it.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

import java.util.List;

public class GenericRoutineInput {
    private int moduleAddr;
	private VehicleNetwork protocol;
    private boolean bGGDS;
	private int nRoutineNum;
	private int nRoutineTimeOutSec;
    private int nPendingTimeOutSec;
    private int delayBeforeRequestResultsMs;
    private List<Integer> routineData;

    /**
     * The pending timeout comes before the routine timeout, the reverse of the field order, so
     * callers must pass the two timeouts in this sequence.
     */
    public GenericRoutineInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, int nRoutNum, int nPendTimeout, int nTimeout, List<Integer> nRoutineData) {
        this.moduleAddr = modAddr;
        this.protocol = prot;
        this.bGGDS = bGGDSflag;
		this.nRoutineNum = nRoutNum;
        this.nPendingTimeOutSec = nPendTimeout;
        this.nRoutineTimeOutSec = nTimeout;
        this.delayBeforeRequestResultsMs = 0;
        // The list is kept by reference, so later changes the caller makes to it show through
        // getRoutineData.
        this.routineData = nRoutineData;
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
	
	public List<Integer> getRoutineData() {
	    return routineData;
	}

	public int getRoutineTimeOutSecond() {
		return nRoutineTimeOutSec;
	}
	
	public int getPendingTimeOutSecond() {
	    return nPendingTimeOutSec;
	}

    public boolean isGGDSModule() {
		return bGGDS;
	}

    public int getDelayBeforeRequestResultsMs() {
        return delayBeforeRequestResultsMs;
    }

    public void setDelayBeforeRequestResultsMs(int nDelayBeforeReqResultsMs) {
        this.delayBeforeRequestResultsMs = nDelayBeforeReqResultsMs;
    }
}
