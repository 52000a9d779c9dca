/*
 * Holds two lists of VehicleIDApplication and a success flag as one value. The constructor keeps
 * the given list references as they are, and each getter returns the stored reference, so no list
 * is copied.
 */
package com.melbevan.dsp.domain.vehicle.apps.vehicleid;

import com.melbevan.otx.services.application.model.VehicleIDApplication;

import java.util.List;

public class DataCollectorsResult
{
    private final List<VehicleIDApplication> dataCollectorApplications;
    private final List<VehicleIDApplication> filteredDataCollectorApplications;
    private final boolean isSuccess;

    public DataCollectorsResult(List<VehicleIDApplication> dataCollectorApplications,
            List<VehicleIDApplication> filteredDataCollectorApplications, boolean isSuccess)
    {
        this.dataCollectorApplications = dataCollectorApplications;
        this.filteredDataCollectorApplications = filteredDataCollectorApplications;
        this.isSuccess = isSuccess;
    }

    public List<VehicleIDApplication> getFilteredDataCollectorApplications()
    {
        return filteredDataCollectorApplications;
    }

    public List<VehicleIDApplication> getDataCollectorApplications()
    {
        return dataCollectorApplications;
    }

    /**
     * Returns the flag passed to the constructor, which is set apart from whether either list is
     * empty.
     */
    public boolean isSuccess()
    {
        return isSuccess;
    }
}
