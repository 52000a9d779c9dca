/*
 * Carries the values that identify one DTC snapshot request for a module: module address,
 * protocol, a GGDS flag, the two DTC bytes and the failure type. All fields are set by the
 * constructor and only read afterwards. Equality and hash code are built from the address, both
 * DTC bytes and failure type, which is what lets DTCSnapShotCommand skip repeated requests.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Class containing input data to get the DTC snapshot for a module
 */
public class DTCSnapShotInput
{
    private int moduleAddr; // module address
    private VehicleNetwork protocol; // vehicle protocol
    /**
     * DTCSnapShotCommand fills this from its isGGDSModule check on the specification category.
     */
    private boolean bGGDS;
    private int dtcNum1; // first DTC byte
    private int dtcNum2; // second DTC byte
    private int failureType;

    public DTCSnapShotInput(int modAddr,
                            VehicleNetwork prot,
                            boolean bGGDSflag,
                            int dtcNumber1,
                            int dtcNumber2,
                            int failType)
    {
        moduleAddr = modAddr;
        protocol = prot;
        bGGDS = bGGDSflag;
        dtcNum1 = dtcNumber1;
        dtcNum2 = dtcNumber2;
        failureType = failType;
    }

    public int getDTCNum1()
    {
        return dtcNum1;
    }

    public int getDTCNum2()
    {
        return dtcNum2;
    }

    public int getFailureType()
    {
        return failureType;
    }

    public int getModuleAddr()
    {
        return moduleAddr;
    }

    public VehicleNetwork getVehicleNetworkProtocol()
    {
        return protocol;
    }

    public boolean isGGDSModule()
    {
        return bGGDS;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The exact class check means an instance of a subclass never equals one of this type.
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        DTCSnapShotInput dtcSnapShotInputCmd = (DTCSnapShotInput) obj;
        // protocol and bGGDS are left out, so two requests that differ only there are equal.
        return new EqualsBuilder().
                append(this.moduleAddr,
                        dtcSnapShotInputCmd.moduleAddr).
                append(this.dtcNum1, dtcSnapShotInputCmd.dtcNum1).
                append(this.dtcNum2, dtcSnapShotInputCmd.dtcNum2).
                append(this.failureType, dtcSnapShotInputCmd.failureType).
                isEquals();

    }
    public int hashCode()
    {
        // Uses the same four fields as equals, which keeps equal objects on equal hash codes.
        return new HashCodeBuilder().
                append(moduleAddr).
                append(dtcNum1).
                append(dtcNum2).
                append(failureType).
                toHashCode();
    }
}
