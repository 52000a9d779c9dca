/*
 * Runs an extended data identification read as a command: addRecordNumToRequest stores one
 * ExtDtcIdentificationInput, and execute hands it to the ServiceProcessor and returns the
 * processor's DTC list for "DSP_EXTENDED".
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.command.AbstractCommand;

import java.util.List;

/**
 * VehicleCommand for getting the extended data identification DTCs
 */
public class ExtDtcIdentificationCommand extends AbstractCommand<ServiceProcessor,
        List<DiagnosticTroubleCode>, VehicleCommsException>
{
    /**
     * Null until addRecordNumToRequest is called; each call replaces it, and execute passes it on
     * as it stands.
     */
    private ExtDtcIdentificationInput requestData;

    public void addRecordNumToRequest(int applicationDTCNum, VehicleNetwork protocol, int applicationEDD)
    {
        requestData = new ExtDtcIdentificationInput(applicationDTCNum, protocol, applicationEDD);
    }

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor serviceProcessor) throws VehicleCommsException
    {
        serviceProcessor.readDtcExtendedDataIdentification(requestData);
        return serviceProcessor.getDiagnosticTroubleCodes("DSP_EXTENDED");
    }
}
