// Stand-in for the platform's command GetRunningApplications: the applications the application service runs now.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;

import java.util.ArrayList;
import java.util.List;

import stubs.platform.ApplicationService;

public class GetRunningApplications extends AbstractCommand<ApplicationService, List<Application>, RuntimeException> {

    /** A new list; empty when no application service is registered. */
    @Override
    public List<Application> execute(ApplicationService receiver) {
        return receiver == null ? new ArrayList<>() : new ArrayList<>(receiver.getRunningApplications());
    }
}
