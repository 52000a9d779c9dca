// Stand-in for the platform's command that tells which client the tool runs in: always the desktop client.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Client;

public class GetApplicationClient extends AbstractCommand<Void, Client, RuntimeException> {

    @Override
    public Client execute(Void receiver) {
        return Client.GFDRS;
    }
}
