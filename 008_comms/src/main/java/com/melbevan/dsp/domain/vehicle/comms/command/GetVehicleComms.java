/*
 * Command whose execution simply returns the VehicleComms receiver it is run against, so invoking
 * it yields that instance.
 */
package com.melbevan.dsp.domain.vehicle.comms.command;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.otx.command.AbstractCommand;

public class GetVehicleComms extends AbstractCommand<VehicleComms, VehicleComms, RuntimeException> {

    @Override
    public VehicleComms execute( VehicleComms receiver ) throws RuntimeException {
        return receiver;
    }

}
