// Stand-in for the platform's command SetCheckVinRequired: a user-interface flag; does nothing here.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

public class SetCheckVinRequired extends AbstractCommand<Void, Void, RuntimeException> {

    public SetCheckVinRequired(boolean required) {
    }

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
