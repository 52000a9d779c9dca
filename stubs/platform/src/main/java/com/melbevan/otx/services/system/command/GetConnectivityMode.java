// Stand-in for the platform's command GetConnectivityMode: there is no server, so OFFLINE.
package com.melbevan.otx.services.system.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.system.ConnectivityMode;

public class GetConnectivityMode extends AbstractCommand<Void, ConnectivityMode, RuntimeException> {

    @Override
    public ConnectivityMode execute(Void receiver) {
        return ConnectivityMode.OFFLINE;
    }
}
