// Stand-in for the platform's command that aborts a running application.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.AbortFailedException;
import com.melbevan.otx.services.application.model.Application;

import stubs.platform.ApplicationService;

public class AbortApplication extends AbstractCommand<ApplicationService, Void, AbortFailedException> {

    private final Application application;

    public AbortApplication(Application application) {
        this.application = application;
    }

    @Override
    public Void execute(ApplicationService service) throws AbortFailedException {
        service.abort(application);
        return null;
    }
}
