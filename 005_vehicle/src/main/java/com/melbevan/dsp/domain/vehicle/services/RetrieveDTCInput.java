/*
 * Value holder with no setters for one module's DTC request: its address, network protocol,
 * whether its specification category counts as GGDS, and whether historical codes are wanted.
 * RetrieveDTCCommand creates one per added module and passes the list to ServiceProcessor.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

public class RetrieveDTCInput 
{
    private int moduleAddr;
    private VehicleNetwork protocol;
    private boolean bGGDS = false;
    private boolean bHistoricalDTCRequest = false;

    public RetrieveDTCInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, boolean bHistReq)
    {
        this.moduleAddr = modAddr;
        this.protocol = prot;
        this.bGGDS = bGGDSflag;
        this.bHistoricalDTCRequest = bHistReq;
    }
    
    public int getModuleAddr()
    {
        return this.moduleAddr;
    }
    
    public VehicleNetwork getVehicleNetworkProtocol()
    {
        return this.protocol;
    }

    public boolean isHistoricalDTCRequest()
    {
    	return bHistoricalDTCRequest;
    }
    
    public boolean isGGDSModule()
    {
    	return bGGDS;
    }
}
