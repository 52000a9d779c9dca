// Stand-in for the platform's command RequestNetworkConnectivityStatus: there is no server, so false.
package com.melbevan.otx.services.system.command;

import com.melbevan.otx.command.AbstractCommand;

public class RequestNetworkConnectivityStatus extends AbstractCommand<Void, Boolean, RuntimeException> {

    @Override
    public Boolean execute(Void receiver) {
        return Boolean.FALSE;
    }
}
