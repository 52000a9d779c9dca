// Stand-in for the platform's command that aborts every running application.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.ApplicationServiceException;

import stubs.platform.ApplicationService;

public class AbortApplicationQueue extends AbstractCommand<ApplicationService, Void, ApplicationServiceException> {

    @Override
    public Void execute(ApplicationService service) throws ApplicationServiceException {
        service.abortQueue();
        return null;
    }
}
