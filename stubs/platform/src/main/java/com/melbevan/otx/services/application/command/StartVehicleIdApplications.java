// Stand-in for the platform's command that starts vehicle-ID applications one after the other.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.ApplicationServiceException;
import com.melbevan.otx.services.application.model.VehicleIDApplication;

import java.util.List;

import stubs.platform.ApplicationService;

public class StartVehicleIdApplications extends AbstractCommand<ApplicationService, Void, ApplicationServiceException> {

    private final List<VehicleIDApplication> applications;

    public StartVehicleIdApplications(List<VehicleIDApplication> applications) {
        this.applications = applications;
    }

    @Override
    public Void execute(ApplicationService service) throws ApplicationServiceException {
        service.startQueue(applications);
        return null;
    }
}
