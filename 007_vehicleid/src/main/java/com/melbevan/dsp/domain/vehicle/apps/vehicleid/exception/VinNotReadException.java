/*
 * Exception type that only passes a message, and optionally a cause, to the matching
 * FdrsRuntimeException constructor. It adds no fields or behaviour.
 */
package com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception;

import com.melbevan.otx.command.exception.FdrsRuntimeException;

public class VinNotReadException extends FdrsRuntimeException
{
    public VinNotReadException(String message)
    {
        super(message);
    }

    public VinNotReadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
