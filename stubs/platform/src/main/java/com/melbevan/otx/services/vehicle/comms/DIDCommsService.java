// Stand-in for the platform's DID comms service interface: reads one DID of one module.
package com.melbevan.otx.services.vehicle.comms;

import com.melbevan.otx.services.vehicle.comms.model.DID;

public interface DIDCommsService {
    DID readDID(int nodeAddress, int didNumber);
}
