// Stand-in for the platform's DTC service interface (implemented by the project).
package com.melbevan.etis.runtime.apps.otx.utils.services;

import com.melbevan.etis.runtime.apps.otx.utils.exceptions.DtcServiceException;
import com.melbevan.etis.vehicle.beans.evis.DTC;

import java.util.List;

public interface DtcService {

    List<DTC> readAllDtcs() throws DtcServiceException;

    void clearAllDtcs() throws DtcServiceException;

    List<DTC> requestDtcData(String vin, Long date);
}
