// Stand-in for the platform's command that tells whether a pass-thru device is connected: the simulated vehicle's device is attached.
package com.melbevan.otx.services.deviceconnection.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.deviceconnection.exception.DeviceConnectionException;

import stubs.vehicle.SimulatedVehicle;

public class CheckVciConnection extends AbstractCommand<SimulatedVehicle, Boolean, DeviceConnectionException> {

    @Override
    public Boolean execute(SimulatedVehicle vehicle) throws DeviceConnectionException {
        return vehicle != null && vehicle.isAttached();
    }
}
