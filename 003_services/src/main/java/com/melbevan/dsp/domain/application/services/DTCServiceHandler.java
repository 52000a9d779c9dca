/*
 * Reads diagnostic trouble codes from vehicle modules by sending request frames and parsing the
 * replies, with each batch of per-protocol or per-module tasks run through
 * serviceProcessorImpl.executeAsync. Replies go to serviceProcessorHelper, which records modules
 * in the processor's shared responded set and in negative-response sets kept per test ID string
 * ("DSP_CONTDTC", "DSP_HISTORICAL", "DSP_PERMANENT"). The continuous read sends one functional
 * request per protocol, then sends physical requests to each module whose (address, protocol) pair
 * is still absent from the responded set. Functional tasks share one flag that lets the first
 * comms failure of a batch pass and rethrows the second; each public entry point resets the flag
 * after its batch. Wherever a parsed reply carries the pending code, the read loops keep reading
 * until a different reply or nothing arrives.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state except the failure flag and the list of silent modules, so
 * overlapping calls on one instance share both.
 */
public class DTCServiceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DTCServiceHandler.class);

    /**
     * Set once in the constructor from the processor singleton. It supplies the comm objects, the
     * responded and negative-response sets, the async runner, delays and message flushing used by
     * every method below.
     */
    private ServiceProcessorImpl serviceProcessorImpl;

    /**
     * Also holds the last negative response code seen while parsing, which the pending-response
     * loops read and reset after each parse.
     */
    private final ServiceProcessorHelper serviceProcessorHelper;

    /**
     * True once tolerateOneFailure has let a failure through in the current batch, and false
     * otherwise. The three functional entry points set it back to false when executeAsync returns
     * or throws.
     */
    private boolean allowapptoProceed = false;

    /**
     * After readDiagnosticTroubleCodesFunctional it holds the modules still missing from the
     * responded set once the physical retry has run. It holds the pre-retry list instead if that
     * retry threw.
     */
    private final List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<RetrieveDTCInput>();

    /**
     * Static, so funcReadDtc bodies run one at a time across all instances. The per-protocol tasks
     * of one batch therefore never send, read and parse at the same time.
     */
    private static Object syncMsgFilter = new Object();

    public DTCServiceHandler(ServiceProcessorHelper serviceProcessorHelper) {
        this.serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
        this.serviceProcessorHelper = serviceProcessorHelper;
    }

    /**
     * Runs one functional task per protocol, then finds modules with no reply and asks them one by
     * one. The physical retry sees only modules that stayed silent on every protocol.
     */
    public void readDiagnosticTroubleCodesFunctional(final FuncRetrieveDTCInput request)
            throws VehicleCommsException {

        // The tasks look this key up and fall back to a private set when it is missing, so it must
        // exist before they start or their negative results would not be kept.
        if (!serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_CONTDTC")) {
            serviceProcessorImpl.getNegativeRespondedModules().put("DSP_CONTDTC", Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>()));
        }

        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

        final CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        // Fetched once on the calling thread; each task reads only the manufacturer from it.
        final VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());

        // One task per protocol key; an empty input map gives an empty batch, and every module is
        // then treated as silent.
        for (final Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput().entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return funcReadDtc(protocolSpec, request, vehicleManufacturer.getVehicleManufacturer());
                }

            };
            callables.add(asyncCall);
        }
        try {
            serviceProcessorImpl.executeAsync(callables);
            // Physical reads below do not use tolerateOneFailure, so the reset here only prepares
            // the flag for the next functional batch.
            allowapptoProceed = false;
            notRespondedModuleData.clear();
            // The key pairs address with protocol, matching how responded modules are stored.
            // SimpleImmutableEntry compares by key and value, so module 0x10 on protocol P matches
            // any stored (0x10, P) entry, whichever entry class holds it.
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                Entry<Integer, VehicleNetwork> key = new SimpleImmutableEntry<Integer, VehicleNetwork>(
                        req.getModuleAddr(), req.getVehicleNetworkProtocol());
                if (!serviceProcessorImpl.getRespondedModuleNodes().contains(key)) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding  {}", req.getModuleAddr());
                }
            }
            if (!notRespondedModuleData.isEmpty()) {
                try {
                    // A VehicleCommsException here ends the method quietly, and the recount below
                    // is skipped.
                    readDiagnosticTroubleCodesPhysical(notRespondedModuleData);
                } catch (VehicleCommsException e) {
                    return;
                }
            }
            // Recounted after the physical retry so the list reflects only modules that answered
            // neither request.
            notRespondedModuleData.clear();
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                Entry<Integer, VehicleNetwork> key = new SimpleImmutableEntry<Integer, VehicleNetwork>(
                        req.getModuleAddr(), req.getVehicleNetworkProtocol());
                if (!serviceProcessorImpl.getRespondedModuleNodes().contains(key)) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding After Physical request {}", req.getModuleAddr());
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or a task failure from the functional batch also resets the flag before
            // the exception is passed on for translation.
            allowapptoProceed = false;
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Sends the functional request for one protocol and parses every reply into the shared sets.
     * It always returns null so it can serve as a Callable<Void>.
     */
    private Void funcReadDtc(Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            final FuncRetrieveDTCInput request, VehicleManufacturer manufacturer) throws VehicleCommsException {
        synchronized(syncMsgFilter) {
        // Private fallback used only when the shared key is absent; anything parsed into it is
        // dropped when the method returns.
        Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>());

        if (serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_CONTDTC")) {
            negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get("DSP_CONTDTC");
        }
        long startTime = System.currentTimeMillis();
        VehicleNetwork protocol = protocolSpec.getKey();
        VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);

        byte[] nodeAddress;
        int repeats;
        // Identity check on the enum. This manufacturer gets 29-bit addressing, a fixed functional
        // address and two send rounds; all others get the processor's address for the protocol and
        // one round.
        if (manufacturer == VehicleManufacturer.VW) {
            vehComms.setIs29bitNode(true);
            // ByteBuffer writes big-endian, so an address of 0x12345678 becomes bytes {0x12, 0x34,
            // 0x56, 0x78}, the four leading bytes of every frame built below.
            nodeAddress = ByteBuffer.allocate(4).putInt(BaseServiceProcessor.FUNCTIONAL_NODE_ADDR_VW).array();
            repeats = 2;
        } else {
            nodeAddress = ByteBuffer.allocate(4).putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol)).array();
            repeats = 1;
        }

        vehComms.connect(protocol);

        // Only modules flagged isGGDSModule on this protocol are filtered in. If there are none,
        // no round sends anything, and the physical retry later reaches those modules.
        List<Integer> lstFilterModuleAddr = new ArrayList<>();
        for (RetrieveDTCInput req : request.getAllModuleData()) {
            if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                lstFilterModuleAddr.add(req.getModuleAddr());
                serviceProcessorImpl.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
            }
        }

        for (int i = 0; i < repeats; i++) {

            List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
            if (!lstFilterModuleAddr.isEmpty()) {
                // Frame layout is the four node address bytes followed by the request bytes.
                vehicleMessages.add(new VehicleMessage(protocol, new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3],
                        0x19, 0x02, (byte) 0x8F }));
                try {
                    vehComms.writeMessages(vehicleMessages, 500);
                    long startTimeFlush = System.currentTimeMillis();
                    // The pending flag and counter start fresh for each round.
                    boolean bPendingResponse = false;
                    int bPendingResRetryCount = 0;

                    // Each pass reads whatever has arrived. After a pending reply, an empty read
                    // waits delay(100) and tries again, up to five times. The sixth empty read
                    // falls through, parses an empty list and stops unless parsing sets the
                    // pending code again.
                    while (true) {
                        List<VehicleMessage> messages = new ArrayList<VehicleMessage>();
                        serviceProcessorImpl.requestReadMsgUntilNoResponse(protocol, messages);

                        if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 5) {
                            serviceProcessorImpl.delay(100);
                            bPendingResRetryCount++;
                        } else {
                            LOG.debug("*****[SELTTEST SERVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
                                (System.currentTimeMillis() - startTimeFlush));

                            // Adds responding modules to the processor's set and negative replies
                            // to negRespondedModuleNodes. It may also set the helper's last NRC,
                            // which is checked next.
                            serviceProcessorHelper.parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                negRespondedModuleNodes, messages, protocol);

                            // 0x78 is RCRRP pending.
                            // keep retrying until successful or max retries
                            if (serviceProcessorHelper.getLastNRC() == null
                                || serviceProcessorHelper.getLastNRC().getCode() != BaseServiceProcessor.PENDING_CODE) {
                                LOG.debug("*****[SELTTEST SERVICE] funcReadDtc on {} took {} ms *****", protocol.name(),
                                    (System.currentTimeMillis() - startTime));
                                break;
                            }
                            // Cleared so the next check sees only codes from later replies. The
                            // counter is reset too, so each new pending reply allows five more
                            // empty reads.
                            serviceProcessorHelper.setLastNRC(null);
                            bPendingResponse = true;
                            bPendingResRetryCount = 0;
                        }
                    }

                } catch (VehicleCommsException e) {
                    LOG.error("Error reading funcReadDtc", e);
                    // The first failure of the batch is logged and the task carries on with its
                    // next round; a second failure leaves the task by exception.
                    tolerateOneFailure(e);
                } finally {
                    // Runs after every round that sends. For this manufacturer the 29-bit flag is
                    // turned back off once the first round ends.
                    if (manufacturer == VehicleManufacturer.VW) {
                        // To take back the 11 bit for other service requests
                        vehComms.setIs29bitNode(false);
                    }
                }
            }
        }
        return null;
        }
    }



    /**
     * The first failure of a batch is let through and the second is thrown. Batch tasks run in
     * parallel, so the check and the update hold this handler's lock.
     */
    private synchronized void tolerateOneFailure(VehicleCommsException e) throws VehicleCommsException {
        // Locks this instance, which is separate from the static syncMsgFilter. Both
        // functional-read tasks and permanent-read tasks reach it, and they do not hold that
        // static lock.
        if (allowapptoProceed) {
            throw e;
        }
        allowapptoProceed = true;
    }

    /**
     * Groups the requests by protocol and runs one batch per protocol in turn, with that
     * protocol's modules read in parallel. An empty list sends nothing.
     */
    public void readDiagnosticTroubleCodesPhysical(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        HashSet<VehicleNetwork> lstProtocol = new HashSet<VehicleNetwork>();
        for (RetrieveDTCInput req : requestData) {
            lstProtocol.add(req.getVehicleNetworkProtocol());
        }
        for (VehicleNetwork vn : lstProtocol) {
            List<RetrieveDTCInput> reqData = new ArrayList<RetrieveDTCInput>();
            for (RetrieveDTCInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }
            if (!reqData.isEmpty()) {
                executeDiagnosticTroubleCodesPhysical(reqData, vn);
            }
        }
    }

    /**
     * Connects once for the protocol before any module task starts, so the tasks write to an open
     * link.
     */
    private void executeDiagnosticTroubleCodesPhysical(List<RetrieveDTCInput> requestData, VehicleNetwork vn)
            throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        serviceProcessorImpl.getCommObj(vn).connect(vn);
        for (final RetrieveDTCInput req : requestData) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return physicalReadDtc(req);
                }

            };
            callables.add(asyncCall);
        }

        try {
            // Unlike the functional batches, no failure is tolerated here. Any module's
            // VehicleCommsException reaches logAndTranslateCommsExceptions.
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Sends one physical request to one module and parses the replies with the same
     * pending-response loop as the functional read, but without the static lock.
     */
    private Void physicalReadDtc(RetrieveDTCInput retDTCInput) throws VehicleCommsException {
        // The historical flag picks both the negative-response set and, further down, the request
        // bytes and parser.
        String strTestID = retDTCInput.isHistoricalDTCRequest() ?
                "DSP_HISTORICAL" : "DSP_CONTDTC";

        Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>());

        // As in funcReadDtc, results go into a shared set only when the processor's map already
        // has this test ID.
        if (serviceProcessorImpl.getNegativeRespondedModules().containsKey(strTestID)) {
            negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get(strTestID);
        }
        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();

        // True when the module is not flagged isGGDSModule. Those modules get the eight-byte
        // request; flagged modules get one of the two seven-byte requests, chosen by the
        // historical flag.
        boolean isGDS = !retDTCInput.isGGDSModule();
        serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);

        List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
        // The module address fills the first four frame bytes, big-endian, as with the functional
        // address.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        if (isGDS) {
            vehicleMessages.add(new VehicleMessage(protocol,
                    new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x18, 0x00, (byte) 0xFF, 0x00 }));

        } else if (retDTCInput.isHistoricalDTCRequest()) {
            vehicleMessages.add(new VehicleMessage(protocol,
                    new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, 0x20 }));
        } else {
            vehicleMessages.add(new VehicleMessage(protocol,
                    new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x02, (byte) 0x8F }));
        }
        try {
            serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, 500);
            boolean bPendingResponse = false;
            int bPendingResRetryCount = 0;

            while (true) {
                // Unlike the functional loop, each pass asks the processor to flush incoming
                // messages with fixed arguments.
                List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);

                // If RCRRP and no data, retry for retryCount or retryInterval
                if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 5) {
                    serviceProcessorImpl.delay(100);
                    bPendingResRetryCount++;
                } else {
                    // Historical replies go through their own parser; both parsers write to the
                    // same responded set.
                    if (retDTCInput.isHistoricalDTCRequest()) {
                        serviceProcessorHelper.parseHistoricalMessageReceived(
                                serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes,
                                messages, protocol);
                    } else {
                        serviceProcessorHelper
                                .parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                        negRespondedModuleNodes, messages, protocol);
                    }

                    // 0x78 is RCRRP pending.
                    // keep retrying until successful or max retries
                    if (serviceProcessorHelper.getLastNRC() == null || serviceProcessorHelper.getLastNRC().getCode() != BaseServiceProcessor.PENDING_CODE) {
                        LOG.debug("Exit the readmsg");
                        break;
                    }
                    serviceProcessorHelper.setLastNRC(null);
                    bPendingResponse = true;
                    bPendingResRetryCount = 0;
                }
            }

        } catch (VehicleCommsException e) {
            LOG.error("physicalReadDtc ", e);
            // Rethrown rather than tolerated, so it fails this module's task and reaches
            // executeDiagnosticTroubleCodesPhysical as an execution failure.
            throw e;
        }
        return null;
    }

    /**
     * Runs one permanent-DTC task per protocol. Each task sends only if its protocol's spec
     * categories include one of three GGDS categories.
     */
    public void readPermanentDiagnosticTroubleCodesFunctional(final FuncRetrieveDTCInput request)
            throws VehicleCommsException {

        // Called before the "DSP_PERMANENT" set is ensured, which the tasks then look up.
        serviceProcessorImpl.clear("DSP_PERMANENT");

        if (!serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_PERMANENT")) {

            serviceProcessorImpl.getNegativeRespondedModules().put("DSP_PERMANENT",
                    Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>()));
        }

        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

        for (final Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput()
                .entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return funcReadPermanentDtc(protocolSpec, request.getAllModuleData());
                }

            };
            callables.add(asyncCall);
        }
        try {
            serviceProcessorImpl.executeAsync(callables);
            // Reset when the batch completes, and in the catch below when it throws.
            allowapptoProceed = false;
        } catch (InterruptedException | ExecutionException e) {
            allowapptoProceed = false;
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Not under syncMsgFilter, so the per-protocol tasks of this batch can run at the same time.
     */
    private Void funcReadPermanentDtc(Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            List<RetrieveDTCInput> allModuleData) throws VehicleCommsException {
        LOG.debug("func Read Permanent DTC");
        Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>());

        if (serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_PERMANENT")) {
            negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get("DSP_PERMANENT");
        }
        long startTime = System.currentTimeMillis();
        VehicleNetwork protocol = protocolSpec.getKey();
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol)).array();
        HashSet<SpecificationCategory> supportedSpecs = protocolSpec.getValue();
        VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
        vehComms.connect(protocol);

        // Enables the message filter for every module on the protocol, whatever its GGDS flag. The
        // continuous read filters only flagged modules.
        for (RetrieveDTCInput moduleDTCInput : allModuleData) {
            if (moduleDTCInput.getVehicleNetworkProtocol().equals(protocol)) {
                serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleDTCInput.getModuleAddr());
            }
        }

        List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
        // Without one of these categories the task returns before sending, although it has already
        // connected and enabled the filters.
        if (supportedSpecs.contains(SpecificationCategory.GGDS) || supportedSpecs.contains(SpecificationCategory.VW_GGDS)
                || supportedSpecs.contains(SpecificationCategory.VW_GGDS_2)) {
            vehicleMessages.add(new VehicleMessage(protocol,
                    new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x0A }));
        } else {
            return null;
        }
        try {
            vehComms.writeMessages(vehicleMessages, 500);
            long startTimeFlush = System.currentTimeMillis();
            // One flush with no pending-response loop, so a pending reply is parsed like any other
            // and not re-read.
            List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 200, 100, 600);

            LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
                    (System.currentTimeMillis() - startTimeFlush));

            serviceProcessorHelper.parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                    negRespondedModuleNodes, messages, protocol);
            LOG.debug("*****[SELTTEST SEVICE] fucnReadPermanentDtc on {} took {} ms *****", protocol.name(),
                    (System.currentTimeMillis() - startTime));
        } catch (VehicleCommsException e) {
            LOG.error("fucnReadPermanentDtc - Error reading DTCs", e);
            // Shares the flag with the other functional paths: the first failure in this batch is
            // logged and passed, and the second rethrown.
            tolerateOneFailure(e);
        }
        return null;
    }

    /**
     * Matches funcReadPermanentDtc except for the fixed request address and the request bytes. It
     * is used by readUDSPermanentDiagnosticTroubleCodes.
     */
    private Void readUDSPermanentDtc(Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            List<RetrieveDTCInput> allModuleData) throws VehicleCommsException {
        LOG.debug("UDS -Read Permanent DTC");
        Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>());

        if (serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_PERMANENT")) {
            negRespondedModuleNodes = serviceProcessorImpl.getNegativeRespondedModules().get("DSP_PERMANENT");
        }
        long startTime = System.currentTimeMillis();
        // functional request address
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(0x7DF).array();
        VehicleNetwork protocol = protocolSpec.getKey();
        HashSet<SpecificationCategory> supportedSpecs = protocolSpec.getValue();
        VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);
        vehComms.connect(protocol);

        for (RetrieveDTCInput moduleDTCInput : allModuleData) {
            if (moduleDTCInput.getVehicleNetworkProtocol().equals(protocol)) {
                serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleDTCInput.getModuleAddr());
            }
        }

        List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
        if (supportedSpecs.contains(SpecificationCategory.GGDS) || supportedSpecs.contains(SpecificationCategory.VW_GGDS)
                || supportedSpecs.contains(SpecificationCategory.VW_GGDS_2)) {
            vehicleMessages.add(new VehicleMessage(protocol,
                    new byte[] {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x19, 0x55, 0x33 }));
        } else {
            return null;
        }
        try {
            vehComms.writeMessages(vehicleMessages, 500);
            long startTimeFlush = System.currentTimeMillis();
            List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 200, 100, 600);

            LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
                    (System.currentTimeMillis() - startTimeFlush));

            serviceProcessorHelper.parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                    negRespondedModuleNodes, messages, protocol);
            LOG.debug("*****[SELTTEST SEVICE] readUDSPermanentDtc on {} took {} ms *****", protocol.name(),
                    (System.currentTimeMillis() - startTime));
        } catch (VehicleCommsException e) {
            LOG.error("readUDSPermanentDtc - Error reading DTCs", e);
            tolerateOneFailure(e);
        }
        return null;
    }

    /**
     * Matches readPermanentDiagnosticTroubleCodesFunctional in setup, batching and flag reset, but
     * each task runs readUDSPermanentDtc.
     */
    public void readUDSPermanentDiagnosticTroubleCodes(final FuncRetrieveDTCInput request)
            throws VehicleCommsException {

        serviceProcessorImpl.clear("DSP_PERMANENT");

        if (!serviceProcessorImpl.getNegativeRespondedModules().containsKey("DSP_PERMANENT")) {

            serviceProcessorImpl.getNegativeRespondedModules().put("DSP_PERMANENT",
                    Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>()));
        }

        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

        for (final Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput()
                .entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return readUDSPermanentDtc(protocolSpec, request.getAllModuleData());
                }

            };
            callables.add(asyncCall);
        }
        try {
            serviceProcessorImpl.executeAsync(callables);
            // Reset when the batch completes, as in the other functional entry points.
            allowapptoProceed = false;
        } catch (InterruptedException | ExecutionException e) {
            allowapptoProceed = false;
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }
}
