// Stand-in for the platform's unchecked vehicle service error.
package com.melbevan.otx.services.vehicle.exception;

public class VehicleServiceException extends RuntimeException {

    public VehicleServiceException(String message) {
        super(message);
    }
}
