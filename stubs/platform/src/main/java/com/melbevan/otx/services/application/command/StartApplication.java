// Stand-in for the platform's command that starts an application.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.ApplicationServiceException;
import com.melbevan.otx.services.application.model.Application;

import stubs.platform.ApplicationService;

public class StartApplication extends AbstractCommand<ApplicationService, Void, ApplicationServiceException> {

    private final Application application;

    public StartApplication(Application application) {
        this.application = application;
    }

    @Override
    public Void execute(ApplicationService service) throws ApplicationServiceException {
        service.start(application);
        return null;
    }
}
