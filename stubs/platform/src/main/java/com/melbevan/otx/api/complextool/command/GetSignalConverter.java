// Stand-in for the platform's command GetSignalConverter: the master DID list converter of a signal (null if none).
package com.melbevan.otx.api.complextool.command;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Converter;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.model.Signal;

import stubs.platform.MasterDidListService;

public class GetSignalConverter extends AbstractCommand<MasterDidListService, Converter, ComplexToolException> {

    private final String converterId;

    public GetSignalConverter(Signal signal, String applicationId) {
        this.converterId = MasterDidListService.converterId(signal);
    }

    public GetSignalConverter(SignalType signal, String applicationId) {
        this.converterId = signal.getConverterId();
    }

    @Override
    public Converter execute(MasterDidListService receiver) throws ComplexToolException {
        return receiver.getConverter(converterId);
    }
}
