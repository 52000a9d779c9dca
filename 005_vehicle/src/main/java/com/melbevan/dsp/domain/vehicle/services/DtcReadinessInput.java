/*
 * Holds the module address, network protocol and readiness record id for one DTC readiness
 * request; the constructor sets them and there are no setters, so the values stay fixed.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

public class DtcReadinessInput
{
    private int moduleAddr; // module address
    private VehicleNetwork protocol; // vehicle protocol
    private int readinessId;

    public DtcReadinessInput(int modAddr, VehicleNetwork prot, int recordId)
    {
        this.moduleAddr = modAddr;
        this.protocol = prot;
        this.readinessId = recordId;
    }

    public int getReadinessId()
    {
        return readinessId;
    }

    public int getModuleAddr()
    {
        return moduleAddr;
    }

    public VehicleNetwork getVehicleNetworkProtocol()
    {
        return protocol;
    }
}
