/*
 * Declares the operations callers need from the comms layer: reading memory by address, starting
 * and leaving the extended diagnostic session, stopping tester presence, exposing the
 * ServiceProcessor and requesting IO control for a signal. All but stopTesterPresense and
 * getServiceProcessorImpl declare VehicleCommsException.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.ReadDmrMemoryByAddress;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.Map;

/**
 * Interface for services to the dsp comms driver
 */
public interface DspCommsService
{
    ReadDmrMemoryByAddress readDataByAddress(int address, String
            moduleAddress) throws VehicleCommsException;

    void startExtendedDiagSessionAndTesterPresence() throws VehicleCommsException;

    void stopTesterPresense();

    void exitExtendedDiagSession() throws VehicleCommsException;

    ServiceProcessor getServiceProcessorImpl();

    Map<Integer, DSPReadPIDData> requestIOControl(int moduleAddress, Signal signalId, byte[] control, int arbitrationId, byte[] txData) throws VehicleCommsException;
}
