/*
 * Bridges the DspCommsService interface to one shared RetrieveDTCService and the shared
 * DspTesterPresent, both created from the VehicleComms given on first construction.
 * startExtendedDiagSessionAndTesterPresence creates the virtual network instance, switches to the
 * extended session and starts a tester-present timer for each network protocol. stopTesterPresense
 * and exitExtendedDiagSession undo these two steps. Memory reads and IO control requests made in
 * between find their target module by address through the helper of that RetrieveDTCService.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.ReadDmrMemoryByAddress;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput;
import com.melbevan.dsp.domain.vehicle.services.DspCommsService;
import com.melbevan.dsp.domain.vehicle.services.IOControlServiceInput;
import com.melbevan.dsp.domain.vehicle.services.SelftestService;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.vehicle.model.Signal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

public class DspCommsServiceImpl implements DspCommsService {
    /**
     * Holds the one instance; once it is set, the comms argument of later getSingleton calls is
     * ignored.
     */
    private static DspCommsServiceImpl instance;
    private final RetrieveDTCService selftestService;
    private final VehicleComms commObj;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized DspCommsServiceImpl getSingleton(VehicleComms comms) {
        if (instance == null) {
            instance = new DspCommsServiceImpl(comms);
        }
        return instance;
    }

    private DspCommsServiceImpl(VehicleComms comms) {
        // The selftest service comes from RetrieveDTCService.getSingleton with the same comms;
        // commObj is kept separately to hand to DspTesterPresent.
        selftestService = RetrieveDTCService.getSingleton(comms);
        this.commObj = comms;
    }
    
    @Override
    public ReadDmrMemoryByAddress readDataByAddress(int moduleAddr, String memoryAddress)
            throws VehicleCommsException {

        // The request object carries the module found at moduleAddr and the memory address string,
        // and the same object is passed to readDatatByAddress and then returned, so anything the
        // read stores on it reaches the caller.
        ReadDmrMemoryByAddress readMemoryByAddress = new ReadDmrMemoryByAddress(
            selftestService.getRetrieveDTCServiceHelper().getModuleObject(moduleAddr), memoryAddress);
        VirtualNetwork.getInstance().getVehicleCommunication().readDatatByAddress(readMemoryByAddress);

        return readMemoryByAddress;
    }

    @Override
    @SuppressFBWarnings
    public void startExtendedDiagSessionAndTesterPresence() throws VehicleCommsException {

        // Runs first so the virtual network instance exists before the session request and before
        // the protocol list below is read.
        selftestService.createVirtualNetworkInstance();

        DiagSessionInput requestData = new DiagSessionInput();
        // exitExtendedDiagSession sends the same address 2016 with DEFAULT_SESSION to leave this
        // session.
        requestData.addDiagSessionInputData(2016, DiagSessionInput.Session.EXTENTED_SESSION);
        selftestService.changeDiagnosticSession(requestData);

        List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance().getNetworkProtocols();
        
        // DspTesterPresent keys timers by address and protocol, as 2015_ followed by the protocol,
        // so calling this twice does not start duplicate timers.
        for(VehicleNetwork protocol : networkProtocols) {
            // functional address, tester present every 2 seconds
            DspTesterPresent.getInstance(this.commObj)
            .startTesterPresent(2015, protocol, 2);
        }
    }

    @Override
    public SelftestService getSelftestService() {
        return selftestService;
    }

    @Override
    public void stopTesterPresense() {
        // Cancels every timer in the shared DspTesterPresent, including timers that other callers
        // started.
        DspTesterPresent.getInstance(this.commObj).stopAllTesterPresent();
    }
    
    @Override
    public void exitExtendedDiagSession() throws VehicleCommsException {
        DiagSessionInput requestData = new DiagSessionInput();
        requestData.addDiagSessionInputData(2016,
                DiagSessionInput.Session.DEFAULT_SESSION);
        selftestService.changeDiagnosticSession(requestData);
    }

    @Override
    public Map<Integer, DSPReadPIDData> requestIOControl(int moduleAddr, Signal signal, byte[] subfunctionParameter,
            int value, byte[] controlMask) throws VehicleCommsException {
        // The protocol comes from the module object at moduleAddr, and the request itself is
        // addressed to moduleAddr.
        VehicleNetwork protocol = selftestService.getRetrieveDTCServiceHelper().getModuleObject(moduleAddr).getNetworkProtocol();
        // Null when there is no baton owner or the owner has no application; that null is passed
        // on to getDidBySignal.
        Application application = getCurrentApplication();
        // Resolves the signal to its subfield and takes the DID that the IO control request
        // targets.
        DataIdentifier dataIdentifier = VirtualNetworkHelper.getDidProviderObject().getDidBySignal(signal, application).getDid();
        IOControlServiceInput iocontrolInput = new IOControlServiceInput(moduleAddr, protocol, dataIdentifier, subfunctionParameter, value, controlMask);
        selftestService.requestIOControl(iocontrolInput);
        // The result map is read from the selftest service once requestIOControl has returned.
        return selftestService.getIOControlResult();
    }

    private Application getCurrentApplication() {
        CommandInvoker commandInvoker = (CommandInvoker)ServiceHelper.getService(CommandInvoker.class);
        BatonOwner batonOwner = commandInvoker.invoke(new GetBatonOwner());
        // Returns the owner's application only when both the owner and its application are
        // non-null.
        return batonOwner != null && batonOwner.getApplication() != null ? batonOwner.getApplication() : null;
    }
}
