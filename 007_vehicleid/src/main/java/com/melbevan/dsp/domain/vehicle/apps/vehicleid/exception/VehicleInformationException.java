package com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception;

import com.melbevan.otx.command.exception.FdrsRuntimeException;

/**
 * Used when an exception occurs accessing vehicle information.
 */
public class VehicleInformationException extends FdrsRuntimeException
{
    /**
     * Instantiates a new Vehicle Information Exception.
     *
     * @param cause the cause
     */
    public VehicleInformationException(final Throwable cause)
    {
        // Wraps only the cause; any message is left to the superclass.
        super(cause);
    }
}
