// Stand-in for the platform's command GetRunningApplications: no application runs here (empty list).
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;

import java.util.ArrayList;
import java.util.List;

public class GetRunningApplications extends AbstractCommand<Void, List<Application>, RuntimeException> {

    @Override
    public List<Application> execute(Void receiver) {
        return new ArrayList<>();
    }
}
