// Stand-in for the platform's command RefreshSelectedVehicle: reloading from the server; offline nothing changes.
package com.melbevan.otx.services.vehicle.command;

import com.melbevan.otx.command.AbstractCommand;

public class RefreshSelectedVehicle extends AbstractCommand<Void, Void, RuntimeException> {

    public RefreshSelectedVehicle(boolean force) {
    }

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
