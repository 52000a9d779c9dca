// Stand-in for the platform's command PopulateApplicationsAndComplexTools: server work that only reports; does nothing here.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

public class PopulateApplicationsAndComplexTools extends AbstractCommand<Void, Void, RuntimeException> {

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
