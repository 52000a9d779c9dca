// Stand-in for the platform's command that deletes the stored network test result of a VIN; here it only reports.
package com.melbevan.otx.services.session.command;

import com.melbevan.otx.command.AbstractCommand;

public class DeleteNetworkTestResult extends AbstractCommand<Void, Void, RuntimeException> {

    public DeleteNetworkTestResult(String vin) {
        // nothing to keep
    }

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
