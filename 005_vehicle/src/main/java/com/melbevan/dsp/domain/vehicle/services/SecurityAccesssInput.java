/*
 * Describes a security access request to one module for ServiceProcessor.requestSecurityAccess.
 * With no key (the first constructor, or a null key) it stays a seed request. With a non-null key
 * it carries that key and clears the seed flag.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

public class SecurityAccesssInput 
{
    private int moduleAddr;
    private VehicleNetwork protocol;
    private boolean bGGDS = false;
    private boolean isRequestSeed = true;
    private byte subfunParam;
    private String securityKeyStr = null;

    public SecurityAccesssInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, int levelSfParam)
    {
        this.moduleAddr = modAddr;
        // The cast keeps only the low 8 bits, so 0x101 becomes 0x01 and 0xFF becomes -1 as a
        // signed byte.
        this.subfunParam = (byte)levelSfParam;
        this.protocol = prot;
        this.bGGDS = bGGDSflag;
    }
    
    public SecurityAccesssInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, int levelSfParam, String securityKey)
    {
    	this(modAddr, prot, bGGDSflag, levelSfParam);

    	if (securityKey != null)
    	{
    		isRequestSeed = false;
    		securityKeyStr = securityKey;
    	}
    }
    
    public int getModuleAddr()
    {
        return this.moduleAddr;
    }
    
    public VehicleNetwork getVehicleNetworkProtocol()
    {
        return this.protocol;
    }
    
    public boolean isGGDSModule()
    {
    	return bGGDS;
    }
    
    public boolean isRequestSeed()
    {
    	return isRequestSeed;
    }

    public byte getSubFunParameter()
    {
    	return subfunParam;
    }
    
    public String getSecurityKey()
    {
    	return securityKeyStr;
    }
}
