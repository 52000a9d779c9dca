// Stand-in for the platform's DTC comms service interface: reads the DTCs of all or one module.
package com.melbevan.otx.services.vehicle.comms;

import com.melbevan.etis.vehicle.beans.evis.DTCList;
import com.melbevan.otx.services.vehicle.comms.exception.DTCCommsServiceException;
import com.melbevan.otx.services.vehicle.comms.model.DTCTestType;

public interface DTCCommsService {
    DTCList readAllCMDTCs(boolean includeSnapshots) throws DTCCommsServiceException;

    DTCList readModuleDTCs(int nodeAddress, DTCTestType dtcTestType, boolean includeSnapshots)
            throws DTCCommsServiceException;
}
