/*
 * Holds one extended-data request: module address, protocol, the two DTC bytes and the failure
 * byte. Unlike the snapshot input, every field has a setter. Equality and hash code cover the
 * address and the three bytes but not the protocol.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Input data to get the module extended data
 */
public class EXTDtcInput
{
    private int moduleAdd;
    private VehicleNetwork protocol; // vehicle protocol
    private int firstByte;
    private int secondByte;
    private int failureByte;

    public EXTDtcInput(int moduleAddr, VehicleNetwork protocol, int dtcNum1, int dtcNum2, int failureType)
    {
        this.moduleAdd = moduleAddr;
        this.protocol = protocol;
        // The constructor's dtcNum1, dtcNum2 and failureType map to firstByte, secondByte and
        // failureByte.
        this.firstByte = dtcNum1;
        this.secondByte = dtcNum2;
        this.failureByte = failureType;
    }

    public int getModuleAdd()
    {
        return moduleAdd;
    }

    /**
     * Setters change fields that equals and hashCode read, so an instance must not be changed
     * while it is held in a hash-based set or used as a map key, or lookups will miss it.
     */
    public void setModuleAdd(int moduleAdd)
    {
        this.moduleAdd = moduleAdd;
    }

    public VehicleNetwork getProtocol()
    {
        return protocol;
    }

    public void setProtocol(VehicleNetwork protocol)
    {
        this.protocol = protocol;
    }

    public int getsecondByte()
    {
        return secondByte;
    }

    public void setsecondByte(int secondByte)
    {
        this.secondByte = secondByte;
    }

    public int getfirstByte()
    {
        return firstByte;
    }

    public void setfirstByte(int firstByte)
    {
        this.firstByte = firstByte;
    }

    public int getfailureByte()
    {
        return failureByte;
    }

    public void setfailureByte(int failureByte)
    {
        this.failureByte = failureByte;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        EXTDtcInput extDataInput = (EXTDtcInput) obj;
        // Two inputs differing only in protocol are equal; the exact class check rules out
        // subclasses.
        return new EqualsBuilder().
                append(this.moduleAdd,
                        extDataInput.moduleAdd).
                append(this.firstByte, extDataInput.firstByte).
                append(this.secondByte, extDataInput.secondByte).
                append(this.failureByte, extDataInput.failureByte).
                isEquals();

    }

    public int hashCode()
    {
        // Same four fields as equals, so equal objects share a hash code.
        return new HashCodeBuilder().
                append(moduleAdd).
                append(firstByte).
                append(secondByte).
                append(failureByte).
                toHashCode();
    }
}
