// Stand-in for the platform's exception when no vehicle connection can be had.
package com.melbevan.otx.services.deviceconnection.exception;

public class VehicleConnectionException extends Exception {

    public VehicleConnectionException(String message) {
        super(message);
    }
}
