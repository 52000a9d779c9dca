// Stand-in for the platform's command that submits an application's status; here it only reports.
package com.melbevan.otx.services.appstatus.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.appstatus.exception.ApplicationStatusServiceException;
import com.melbevan.service.application.model.ApplicationStatus;

public class SubmitApplicationStatus extends AbstractCommand<Void, Void, ApplicationStatusServiceException> {

    public SubmitApplicationStatus(Application application, ApplicationStatus status) {
        // nothing to keep
    }

    @Override
    public Void execute(Void receiver) throws ApplicationStatusServiceException {
        return null;
    }
}
