// Stand-in for the platform's vehicle comms service exception.
package com.melbevan.otx.services.vehicle.comms.exception;

public class VehicleCommsServiceException extends Exception {

    public VehicleCommsServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
