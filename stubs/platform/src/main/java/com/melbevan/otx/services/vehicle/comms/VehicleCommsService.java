// Stand-in for the platform's vehicle comms service interface (implemented by the project).
package com.melbevan.otx.services.vehicle.comms;

import com.melbevan.otx.services.vehicle.comms.exception.VehicleCommsServiceException;

import java.util.List;

public interface VehicleCommsService {

    void readSerialNumbers(List<Integer> nodeAddresses) throws VehicleCommsServiceException;

    void readSerialNumbers() throws VehicleCommsServiceException;

    void readModulesData(List<Integer> moduleAddresses) throws VehicleCommsServiceException;
}
