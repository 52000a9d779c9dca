/*
 * Command that turns raw bytes for a signal into formatted text, using the subfield the
 * ServiceProcessor gives for that signal.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.user.config.SignalId;

public class GetConvertedDataCommand extends AbstractCommand<ServiceProcessor, String, VehicleCommsException> {

    private SignalId signalId;
    private byte[] rawData;

    public GetConvertedDataCommand( SignalId signalId, byte[] rawData ) {
        super();
        this.signalId = signalId;
        // Cloned so that later changes to the caller's array do not alter the stored data; a null
        // array throws here.
        this.rawData = rawData.clone();
    }

    @Override
    public String execute(ServiceProcessor serviceProcessor) throws VehicleCommsException
    {
        Subfield signalSubfield = serviceProcessor.getSignalSubfield( signalId );
        // Order matters: the raw data is stored on the subfield first and only then formatted.
        signalSubfield.setDidData( rawData );
        return signalSubfield.getDataFormatted();
    }

}
