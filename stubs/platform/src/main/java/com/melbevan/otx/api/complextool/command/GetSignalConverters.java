// Stand-in for the platform's command GetSignalConverters: the converters of signals, for those that have one.
package com.melbevan.otx.api.complextool.command;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.Converter;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.MasterDidListService;

public class GetSignalConverters extends AbstractCommand<MasterDidListService, Map<Signal, Converter>, ComplexToolException> {

    private final List<Signal> signals;

    public GetSignalConverters(List<Signal> signals) {
        this.signals = signals;
    }

    @Override
    public Map<Signal, Converter> execute(MasterDidListService receiver) throws ComplexToolException {
        Map<Signal, Converter> converters = new HashMap<>();
        for (Signal signal : signals) {
            Converter converter = receiver.getConverter(MasterDidListService.converterId(signal));
            if (converter != null) {
                converters.put(signal, converter);
            }
        }
        return converters;
    }
}
