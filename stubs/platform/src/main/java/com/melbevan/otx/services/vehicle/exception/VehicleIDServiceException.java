// Stand-in for the platform's vehicle identification exception.
package com.melbevan.otx.services.vehicle.exception;

import com.melbevan.otx.command.exception.FdrsRuntimeException;

public class VehicleIDServiceException extends FdrsRuntimeException {

    public VehicleIDServiceException(String message) {
        super(message);
    }

    public VehicleIDServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
