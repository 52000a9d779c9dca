/*
 * Command with no inputs whose execute only returns the processor's getModuleNegResponseCode map,
 * keyed by Integer, so its result reflects whatever that processor holds when run.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.otx.command.AbstractCommand;

import java.util.Map;

public class RetrieveNegativeResponseCommand extends AbstractCommand<ServiceProcessor, Map<Integer, NegativeResponseCode>, VehicleCommsException>
{
    public RetrieveNegativeResponseCommand()
    {
    }
    
    @Override
    public Map<Integer, NegativeResponseCode> execute(ServiceProcessor receiver) throws VehicleCommsException 
    {
        return receiver.getModuleNegResponseCode();
    }
}
