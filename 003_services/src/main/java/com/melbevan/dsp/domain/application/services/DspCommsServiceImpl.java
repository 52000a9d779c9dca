/*
 * Lazily created singleton that turns high-level diagnostic requests into calls on the
 * ServiceProcessorImpl singleton, the VirtualNetwork instance and the DspTesterPresent singleton;
 * these requests cover memory reads, entering and leaving a diagnostic session, keeping tester
 * present alive and IO control. The comms object passed to the first getSingleton call is kept for
 * the life of the instance, and arguments to later calls are ignored. Entering the session builds
 * the virtual network first, because the per-protocol tester-present loop reads its protocol list
 * from it.
 */
package com.melbevan.dsp.domain.application.services;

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
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.BatonOwner;
import com.melbevan.otx.services.vehicle.model.Signal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

/**
 * Implementation of Dsp Comms service interface.
 *
 */
public class DspCommsServiceImpl implements DspCommsService {
    private static DspCommsServiceImpl instance;
    private final ServiceProcessorImpl serviceProcessorImpl;
    /**
     * Handed to DspTesterPresent.getInstance, which uses it only when that singleton does not
     * exist yet; a null value there makes it look up the J2534 and DoIP comms services instead.
     */
    private final VehicleComms commObj;

    public static synchronized DspCommsServiceImpl getSingleton(VehicleComms comms) {
        if (instance == null) {
            instance = new DspCommsServiceImpl(comms);
        }
        return instance;
    }

    private DspCommsServiceImpl(VehicleComms comms) {
        serviceProcessorImpl = ServiceProcessorImpl.getSingleton(comms);
        commObj = comms;
    }

    @Override
    public ReadDmrMemoryByAddress readDataByAddress(int moduleAddr, String memoryAddress)
            throws VehicleCommsException {
        // The module object is resolved from the address through the processor helper; the same
        // object is returned after readDatatByAddress, carrying whatever that call stored in it.
        ReadDmrMemoryByAddress readMemoryByAddress = new ReadDmrMemoryByAddress(
                serviceProcessorImpl.getServiceProcessorHelper().getModuleObject(moduleAddr),
                                                                                 memoryAddress);

        VirtualNetwork vn = VirtualNetwork.getInstance();
        vn.getVehicleCommunication().readDatatByAddress(readMemoryByAddress);
        return readMemoryByAddress;
    }

    @SuppressFBWarnings
    @Override
    public void startExtendedDiagSessionAndTesterPresence() throws VehicleCommsException {
        // Runs before VirtualNetwork.getInstance().getNetworkProtocols() below, which supplies the
        // protocols for tester present.
        serviceProcessorImpl.createVirtualNetworkInstance();
        DiagSessionInput requestData = new DiagSessionInput();

        // The session change targets address 2016 only, the same value as the 0x7e0 used in
        // exitExtendedDiagSession.
        requestData.addDiagSessionInputData(2016, DiagSessionInput.Session.EXTENTED_SESSION);
        serviceProcessorImpl.changeDiagnosticSession(requestData);
        List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance()
                                                                .getNetworkProtocols();
        for (VehicleNetwork protocol : networkProtocols) {
            // Starts one timer per protocol for address 2015 with a 2-second period;
            // DspTesterPresent keys timers by address and protocol, so calling this again adds no
            // duplicates, and connect failures are stored via setException instead of thrown.
            DspTesterPresent.getInstance(commObj).startTesterPresent(2015, protocol, 2);
        }
    }

    /**
     * This Method return serviceProcessorImpl object.
     *
     * @return serviceprocessor Object
     */
    public ServiceProcessor getServiceProcessorImpl() {
        return serviceProcessorImpl;
    }

    @Override
    public void stopTesterPresense() {
        // Cancels every timer and empties the map, whatever address or protocol each was started
        // for.
        DspTesterPresent.getInstance(commObj).stopAllTesterPresent();
    }

    @Override
    public void exitExtendedDiagSession() throws VehicleCommsException {
        DiagSessionInput requestData = new DiagSessionInput();

        // Only the session is changed; tester-present timers keep running until stopTesterPresense
        // is called.
        requestData.addDiagSessionInputData(0x7e0, DiagSessionInput.Session.DEFAULT_SESSION);
        serviceProcessorImpl.changeDiagnosticSession(requestData);
    }

    @Override
    public Map<Integer, DSPReadPIDData> requestIOControl(int moduleAddr,
                                                         Signal signal,
                                                         byte[] subfunctionParameter,
                                                         int value,
                                                         byte[] controlMask)
            throws VehicleCommsException {
        // The protocol comes from the module object for the address, so the IO control request
        // goes out on the network that module belongs to.
        VehicleNetwork protocol = serviceProcessorImpl.getServiceProcessorHelper()
                                    .getModuleObject(moduleAddr).getNetworkProtocol();
        Application application = getCurrentApplication();

        // The DID is looked up by signal and the current application, which is null when there is
        // no baton owner or it has no application.
        DataIdentifier dataIdentifier = VirtualNetworkHelper.getDidProviderObject()
                                        .getDidBySignal(signal, application)
                                        .getDid();
        IOControlServiceInput iocontrolInput = new IOControlServiceInput(moduleAddr, protocol,
                                                                         dataIdentifier,
                                                                         subfunctionParameter,
                                                                         value, controlMask);

        serviceProcessorImpl.requestIOControl(iocontrolInput);
        // The result map is read from the processor after the request instead of being returned by
        // requestIOControl.
        return serviceProcessorImpl.getIOControlResult();
    }

    /**
     * Fetches the application which is currently using the software.
     * @return the baton owner's application, or null if there is none
     */
    private Application getCurrentApplication() {
        CommandInvoker commandInvoker = ServiceHelper
                                        .getService(CommandInvoker.class);
        BatonOwner batonOwner = commandInvoker.invoke(new GetBatonOwner());
        return (batonOwner != null && batonOwner.getApplication() != null)
                ? batonOwner.getApplication() : null;
    }
}
