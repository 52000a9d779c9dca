// Stand-in for the platform's command FilterDataCollectors: keeps every data collector given.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.VehicleIDApplication;
import com.melbevan.otx.services.vehicle.exception.DataCollectorServiceException;

import java.util.List;

public class FilterDataCollectors
        extends AbstractCommand<Void, List<VehicleIDApplication>, DataCollectorServiceException> {

    private final List<VehicleIDApplication> dataCollectors;

    public FilterDataCollectors(List<VehicleIDApplication> dataCollectors) {
        this.dataCollectors = dataCollectors;
    }

    @Override
    public List<VehicleIDApplication> execute(Void receiver) {
        return dataCollectors;
    }
}
