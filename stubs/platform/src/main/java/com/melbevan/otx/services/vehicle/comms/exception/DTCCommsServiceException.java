// Stand-in for the platform's DTC comms service exception (unchecked).
package com.melbevan.otx.services.vehicle.comms.exception;

public class DTCCommsServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DTCCommsServiceException(String message) {
        super(message);
    }

    public DTCCommsServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
