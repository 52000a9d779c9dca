package com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception;

import com.melbevan.otx.command.exception.FdrsRuntimeException;

/**
 * An exception class used to indicate an error occurred communicating with the vehicle.
 */
public class VehicleCommunicationException extends FdrsRuntimeException
{
    /**
     * Keeps both the caller's message and the underlying cause.
     */
    public VehicleCommunicationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
