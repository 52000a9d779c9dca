/*
 * Holds one module's PID write: address, protocol, GGDS flag, PID address and the ByteCollection
 * value; WriteMultiplePIDsInput builds one per addWritePIDInputData call.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

public class WritePIDInput 
{
    private int moduleAddr;
    private VehicleNetwork protocol;
    private boolean bGGDS = false;
    private int nPIDAddr;
    private ByteCollection pidValue;

    public WritePIDInput(int modAddr, VehicleNetwork prot, boolean bGGDSflag, int nPIDAddress, ByteCollection didValue)
    {
        this.moduleAddr = modAddr;
        this.protocol = prot;
        this.bGGDS = bGGDSflag;
        this.nPIDAddr = nPIDAddress;
    	// Goes through the public setter, the only way to change any field after construction; the
    	// reference is stored as given.
    	this.setPidValue( didValue );
        
    }
    
    public int getModuleAddr() { return this.moduleAddr; }
    public VehicleNetwork getVehicleNetworkProtocol() { return this.protocol; }
    public int getPIDAddress() { return this.nPIDAddr; }
    public boolean isGGDSModule() {	return bGGDS; }

	public ByteCollection getPidValue() {
		return pidValue;
	}

	public void setPidValue(ByteCollection pidValue) {
		this.pidValue = pidValue;
	}
}
