// Stand-in for the platform's command that closes the vehicle connection; here it only reports.
package com.melbevan.otx.services.deviceconnection.command;

import com.melbevan.otx.command.AbstractCommand;

public class CloseVehicleConnection extends AbstractCommand<Void, Void, RuntimeException> {

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
