/*
 * Wraps one diagnostic session change as a command: the caller sets a module address and session,
 * and execute passes them to ServiceProcessor.changeDiagnosticSession and returns null.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.otx.command.AbstractCommand;

/**
 * Command for changing the diagnostic session for the module when needed
 */
public class DiagSessionCommand extends AbstractCommand<ServiceProcessor, Void,
        VehicleCommsException>
{
    private final DiagSessionInput requestData;

    public DiagSessionCommand()
    {
        super();
        requestData = new DiagSessionInput();
    }

    public void addModuleForSessionRequest(int modAddr, DiagSessionInput.Session diagSess)
    {
        // A single DiagSessionInput is reused, so each call overwrites the previous module and
        // session and only the last one is sent.
        this.requestData.addDiagSessionInputData(modAddr, diagSess);
    }

    @Override
    public Void execute(ServiceProcessor serviceProcessor) throws VehicleCommsException
    {
        serviceProcessor.changeDiagnosticSession(requestData);
        return null;
    }
}
