// Stand-in for the platform's exception when no vehicle-ID application could be started.
package com.melbevan.otx.services.application;

public class NoVehicleIdApplicationStartedException extends ApplicationServiceException {

    public NoVehicleIdApplicationStartedException(String message) {
        super(message);
    }
}
