/*
 * Command with no inputs whose execute only returns the processor's getNegativeRespondedModules
 * map, which maps a string key to sets of module address and network pairs, as held when the
 * command runs.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.otx.command.AbstractCommand;

import java.util.Map;
import java.util.Set;

public class RetrieveModuleResponseCommand extends AbstractCommand<ServiceProcessor, Map<String, Set<java.util.Map.Entry<Integer, VehicleNetwork>>>, VehicleCommsException>
{
    public RetrieveModuleResponseCommand()
    {
    }
    
    @Override
    public Map<String, Set<Map.Entry<Integer, VehicleNetwork>>> execute(ServiceProcessor receiver) throws VehicleCommsException 
    {
        return receiver.getNegativeRespondedModules();
    }
}
