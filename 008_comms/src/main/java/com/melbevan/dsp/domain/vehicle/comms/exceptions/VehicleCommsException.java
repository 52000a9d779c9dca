/*
 * Checked exception for vehicle communication failures, made from a message alone or a message
 * with its cause.
 */
package com.melbevan.dsp.domain.vehicle.comms.exceptions;

public class VehicleCommsException extends Exception {
    
    private static final long serialVersionUID = -8910026414414170875L;

    public VehicleCommsException(String message) {
        super(message);
    }

    public VehicleCommsException(String message, Exception e) {
        super(message, e);
    }
}
