// Stand-in for the platform's command that downloads vehicle-ID applications: all are at hand, so it gives them back.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.VehicleIDApplication;

import java.util.List;

public class DownloadVehicleIdApplications extends AbstractCommand<Void, List<VehicleIDApplication>, RuntimeException> {

    private final List<VehicleIDApplication> applications;

    public DownloadVehicleIdApplications(List<VehicleIDApplication> applications) {
        this.applications = applications;
    }

    @Override
    public List<VehicleIDApplication> execute(Void receiver) {
        return applications;
    }
}
