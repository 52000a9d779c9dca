/*
 * Gathers per-module snapshot requests and, when run, reads DTC snapshots through a
 * ServiceProcessor. Callers add entries with addModuleForDTCRequest, and each becomes a
 * DTCSnapShotInput that records whether the module's specification category is a GGDS one. execute
 * asks the command invoker for vehicle data, picks readJVDTCSnapShotsData for JMC or VW vehicles
 * and readDTCSnapShotsData otherwise, then returns the processor's DTC list for "DSP_SNAPSHOT".
 * The list is never cleared, so running the command again resends every entry.
 */
package com.melbevan.dsp.domain.vehicle.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * VehicleCommand class for getting snapshot of the DTCs
 */
public class DTCSnapShotCommand extends AbstractCommand<ServiceProcessor, List<DiagnosticTroubleCode>, VehicleCommsException>
{


    /**
     * Requests in the order added; duplicates are filtered only on the VW path below.
     */
    private List<DTCSnapShotInput> requestData;

    public DTCSnapShotCommand()
    {
        super();
        this.requestData = new ArrayList<>();
    }

    public void addModuleForDTCRequest(int moduleAddr, VehicleNetwork protocol, SpecificationCategory spec, int
            dtcNum1, int dtcNum2,
                                       int failureType, boolean isVw)
    {
        DTCSnapShotInput dtcSnapshotInput = new DTCSnapShotInput(moduleAddr, protocol, isGGDSModule(spec), dtcNum1, dtcNum2, failureType);
        // Boolean.parseBoolean yields false for a missing property or any text other than "true"
        // in any case, so duplicates are kept unless isVw is set and the property enables
        // filtering.
        if ((isVw) && Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.ENABLE_VW_EXTDATA)))
        {
            if (!isDuplicateSnapshotDtc(requestData, dtcSnapshotInput))
            {
                requestData.add(dtcSnapshotInput);
            }
        }
        else
        {
            requestData.add(dtcSnapshotInput);
        }
    }

    /**
     * Finds if dtcSnapshotInputList has object dtcSnapshotCmd
     */
    public boolean isDuplicateSnapshotDtc(List<DTCSnapShotInput> dtcSnapshotInputList, DTCSnapShotInput dtcSnapshotCmd)
    {
        // Uses DTCSnapShotInput.equals, which compares only module address, both DTC bytes and
        // failure type, so entries that differ only in protocol or GGDS flag count as duplicates.
        for(DTCSnapShotInput dtcSnapshotInput:dtcSnapshotInputList)
        {
            if(dtcSnapshotInput.equals(dtcSnapshotCmd))
                return true;
        }
        return false;
    }

    @Override
    public List<DiagnosticTroubleCode> execute(ServiceProcessor receiver) throws VehicleCommsException
    {
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());

        // based on the vehicle manufacturer type, call readDTCSnapShot function
        if (vehicleManufacturer.getVehicleManufacturer()==VehicleManufacturer.JMC ||
            vehicleManufacturer.getVehicleManufacturer()==VehicleManufacturer.VW)
        {
            // Both branches hand over the same accumulated list; the result is read back from the
            // processor afterwards rather than returned by the read call.
            receiver.readJVDTCSnapShotsData(requestData);
        }
        else
        {
            receiver.readDTCSnapShotsData(requestData);
        }

        return receiver.getDiagnosticTroubleCodes("DSP_SNAPSHOT");
    }

    //check if the spec category belongs to GGDS category
    private boolean isGGDSModule(SpecificationCategory spec) {

        // Seven categories count as GGDS; any other value, including null, gives false.
        if ((spec == SpecificationCategory.GGDS)
                || (spec == SpecificationCategory.VW_GGDS)
                || (spec == SpecificationCategory.VW_GGDS_2)
                || (spec == SpecificationCategory.JMC_GGDS)
                || (spec == SpecificationCategory.JMC_GGDS_2)
                || (spec == SpecificationCategory.JMC_GGDS_3)
                || (spec == SpecificationCategory.JMC_GGDS_4)) {
            return true;
        } else {
            return false;
        }
    }
}
