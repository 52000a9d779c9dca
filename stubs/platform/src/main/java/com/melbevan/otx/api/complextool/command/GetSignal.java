// Stand-in for the platform's command GetSignal: the signal of a DID named by a signal id (null if the list lacks it).
package com.melbevan.otx.api.complextool.command;

import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Signal;

import stubs.platform.MasterDidListService;

public class GetSignal extends AbstractCommand<MasterDidListService, Signal, ComplexToolException> {

    private final int did;
    private final SignalId signalId;

    public GetSignal(int did, SignalId signalId, Module module, Application application) {
        this.did = did;
        this.signalId = signalId;
    }

    @Override
    public Signal execute(MasterDidListService receiver) throws ComplexToolException {
        return receiver.getSignal(did, signalId);
    }
}
