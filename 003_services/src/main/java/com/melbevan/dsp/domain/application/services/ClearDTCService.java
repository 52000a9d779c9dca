/*
 * Clears diagnostic trouble codes and runs the readMode4 request on vehicle modules. It works
 * either by physical module address or by one functional request per network, followed by physical
 * retries for modules that did not answer. Public entry points build one Callable per module or
 * per network and hand the batch to ServiceProcessorImpl.executeAsync. Each task writes a request
 * framed as a 4-byte big-endian node address followed by the service bytes, reads replies with
 * flushIncomingMessages and parses them against the processor's respondedModuleNodes set, which
 * callers then scan for silent modules. Negative answers gather in mode4Response and
 * cleardtcNegResponse, read back through the two getters, and the syncMsgFilter lock orders bus
 * reads and merges across worker threads.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClearDTCService uses ServiceProcessorImpl to implement physical and
 * functional SelfTest.
 */
public class ClearDTCService {

    private static final Logger LOG = LoggerFactory.getLogger(ClearDTCService.class);
    /**
     * Passed as the timeout argument to every writeMessages call in this class; the unit is
     * whatever VehicleComms.writeMessages expects.
     */
    private static final int WRITE_TIMEOUT = 500;

    /**
     * Connections, bus writes and reads, module filters and the response-tracking sets used here
     * all come from this one processor object.
     */
    private final ServiceProcessorImpl serviceProcessorImpl;
    /**
     * Lock shared by the worker tasks. physicalClearDTC holds it around each read-and-parse round
     * and its final merge, physicalMode4ClearDTC only around its merge, and the four functional
     * helpers hold it for their whole exchange, so those sections never overlap across networks.
     */
    private final Object syncMsgFilter = new Object();

    /**
     * Holds (module address, network) pairs that answered the readMode4 request negatively. It is
     * a plain HashSet, so worker tasks add to it only while holding syncMsgFilter, and
     * mode4ClearDtcsPhysical empties it at the start of each batch.
     */
    private final Set<Map.Entry<Integer, VehicleNetwork>> mode4Response = new HashSet<>();
    /**
     * Holds (module address, network) pairs with negative answers to clear-DTC requests.
     * physicalClearDTC and fucnClearDtc add to it while holding syncMsgFilter.
     */
    private final Set<Map.Entry<Integer, VehicleNetwork>> cleardtcNegResponse = new HashSet<>();

    /**
     * Obtains the processor with getSingleton(null); the service keeps no other collaborators.
     */
    public ClearDTCService() {
        this.serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
    }

    /**
     * Clear diagnostic trouble codes.
     *
     * @param requestData clear diagnostic trouble codes request
     */
    public void clearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData)
            throws VehicleCommsException {

        // Connects the network of each request before any clear starts; a network shared by
        // several requests is connected once per request.
        for (RetrieveDTCInput req : requestData) {
            serviceProcessorImpl.getCommObj(req.getVehicleNetworkProtocol()).connect(req.getVehicleNetworkProtocol());
        }
        // An empty list skips both the connects and the physical batch, so cleardtcNegResponse
        // keeps its contents. clearDtcsFunctional uses this method for its physical fallback.
        if (!requestData.isEmpty()) {
            clearDtcsPhysical(requestData);
        }
    }

    /**
     * Runs the physical readMode4 request network by network, one mode4ClearDtcsPhysical batch per
     * distinct network, one batch after another. Each batch empties mode4Response first, so each
     * network's results are copied into allMode4Response and merged back at the end, leaving the
     * union. Example: negatives {(1,A)} on network A and {(2,B)} on B leave mode4Response as
     * {(1,A),(2,B)}, not just {(2,B)}. An empty list leaves mode4Response untouched.
     */
    public void readMode4ClearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        HashSet<VehicleNetwork> lstProtocol = new HashSet<>();
        List<RetrieveDTCInput> reqData;
        Set<Map.Entry<Integer, VehicleNetwork>> allMode4Response = new HashSet<>();

        // Collects the distinct networks; the set's iteration order decides which network is
        // processed first.
        for (RetrieveDTCInput req : requestData) {
            if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
                lstProtocol.add(req.getVehicleNetworkProtocol());
            }
        }

        for (VehicleNetwork vn : lstProtocol) {
            reqData = new ArrayList<>();
            // Networks are compared with ==, so requests are grouped by the exact object each one
            // returns.
            for (RetrieveDTCInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }

            if (!reqData.isEmpty()) {
                mode4ClearDtcsPhysical(reqData, vn);
                // Snapshot of this network's negatives, taken before the next batch clears
                // mode4Response.
                allMode4Response.addAll(mode4Response);
            }
        }
        mode4Response.addAll(allMode4Response);
    }

    /**
     * Clear DTCs in physical address.
     *
     * @param requestData clear diagnostic trouble codes request
     */
    public void clearDtcsPhysical(List<RetrieveDTCInput> requestData)
            throws VehicleCommsException {
        // One task per module, run through executeAsync, so several modules may be cleared at
        // once, with their bus reads ordered by syncMsgFilter inside physicalClearDTC.
        List<Callable<Void>> callables = new ArrayList<>();

        // In all-controller mode, negative responses from earlier calls are kept and this call
        // adds to them. Otherwise the set is emptied here. clearDtcsFunctional puts back what
        // it collected when it falls back to physical clears.
        if (!serviceProcessorImpl.getIsAllCmdtcs()) {
            cleardtcNegResponse.clear(); // do not clear if its all controller dtcs
        }

        for (RetrieveDTCInput req : requestData) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    physicalClearDTC(req);
                    return null;
                }
            };

            callables.add(asyncCall);
        }
        try {
            // Failures surfacing from executeAsync as InterruptedException or ExecutionException
            // are passed to logAndTranslateCommsExceptions.
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Connects vn once, then sends the readMode4 request to each module through
     * physicalMode4ClearDTC tasks. Requests are expected to belong to vn, as
     * readMode4ClearDiagnosticTroubleCodes arranges, because no other network is connected here.
     */
    public void mode4ClearDtcsPhysical(List<RetrieveDTCInput> requestData, VehicleNetwork vn)
            throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<>();
        serviceProcessorImpl.getCommObj(vn).connect(vn);

        // Emptied on every call. When readMode4ClearDiagnosticTroubleCodes runs several networks,
        // it gathers each network's negative responses and puts them all back after the last one.
        mode4Response.clear();
        for (RetrieveDTCInput req : requestData) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    physicalMode4ClearDTC(req);
                    return null;
                }
            };

            callables.add(asyncCall);
        }
        try {
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Clears the DTCs of one module by its physical address, waiting while the
     * module reports a pending response.
     */
    private void physicalClearDTC(RetrieveDTCInput retDTCInput)
            throws VehicleCommsException {
        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();
        // Modules not flagged GGDS get the Gds clear request, and flagged ones get the Ggds
        // variant.
        boolean isGDS = !retDTCInput.isGGDSModule();
        // The filter is enabled before the write so the reply can be read; the finally below
        // disables it even when the write or a read throws.
        serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
        List<VehicleMessage> vehicleMessages = new ArrayList<>();

        // Big-endian address prefix: module address 0x7E0 gives bytes 00 00 07 E0. The service
        // bytes follow directly, in a buffer sized to hold both exactly.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        byte[] serviceMessage = isGDS ? UdsServiceRequest.clearDiagnosticTroubleCodesGds.getServiceMessage()
                : UdsServiceRequest.clearDiagnosticTroubleCodesGgds.getServiceMessage();

        vehicleMessages.add(new VehicleMessage(protocol,
                ByteBuffer.allocate(nodeAddress.length + serviceMessage.length)
                        .put(nodeAddress)
                        .put(serviceMessage).array()));

        try {
            // add comm bus
            serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, WRITE_TIMEOUT);

            // Created fresh per call, so each module's negatives stay separate until they are
            // merged into cleardtcNegResponse at the end.
            Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(
                    new HashSet<Map.Entry<Integer, VehicleNetwork>>());

            // The 20-second limit counts from just after the write and covers all pending waits
            // for this module.
            long startTime2 = System.currentTimeMillis();
            final long TIMEOUT_MS = 20000L;
            while (true) {
                // Each round reads and parses under the lock, then checks whether the processor's
                // pending NRC list holds an entry for this exact (address, network) pair. A match
                // marks the helper as pending and clears its last NRC, so the next round starts
                // fresh. No match ends the loop at once, whether the module answered or stayed
                // silent.
                synchronized (syncMsgFilter) {
                    List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);
                    serviceProcessorImpl.getServiceProcessorHelper().parseMessageReceived(
                            serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes, messages, protocol);
                    // Pattern for pending response
                    if (!serviceProcessorImpl.getPendingNrcList().isEmpty() && serviceProcessorImpl.getPendingNrcList()
                            .stream()
                            .anyMatch(entry -> entry.getKey().equals(moduleAddr) && entry.getValue().equals(protocol))) {
                        serviceProcessorImpl.getServiceProcessorHelper().setPendingResponseDetected(true);
                        serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
                    } else {
                        serviceProcessorImpl.getServiceProcessorHelper().setPendingResponseDetected(false);
                        LOG.debug("Exit the readmsg");
                        break;
                    }
                }

                // If pending response detected, wait for a valid response or timeout
                if (serviceProcessorImpl.getServiceProcessorHelper().isPendingResponseDetected()) {
                    // Only reached after a pending match. Example: 19500 ms elapsed leaves 500 ms,
                    // so the wait is min(1000, 500) = 500 ms; the next pending round then sees
                    // 20000 ms or more, clears the flag and gives up. Earlier waits are capped at
                    // 1000 ms each.
                    long elapsedTime = System.currentTimeMillis() - startTime2;
                    if (elapsedTime >= TIMEOUT_MS) {
                        serviceProcessorImpl.getServiceProcessorHelper().setPendingResponseDetected(false);
                        LOG.debug("Timeout reached for Module Address: " + moduleAddr);
                        break;
                    }

                    long remainingTime = TIMEOUT_MS - elapsedTime;
                    long waitTime = Math.min(1000L, remainingTime);
                    serviceProcessorImpl.delay((int) waitTime);
                }
            }
            // Merged under the lock because sibling module tasks add to the same plain HashSet.
            synchronized (syncMsgFilter) {
                cleardtcNegResponse.addAll(negRespondedModuleNodes);
            }
        } catch (VehicleCommsException e) {
            // Logged and rethrown so the failure reaches executeAsync; the filter is still
            // released by the finally.
            LOG.error("physicalClearDTC failed ", e);
            throw e;
        } finally {
            serviceProcessorImpl.moduleMsgFilterDisabled(protocol, moduleAddr);
        }
    }

    /**
     * Sends the readMode4 request to one module by physical address, reads once and records
     * negative answers into mode4Response. Unlike physicalClearDTC there is no pending-response
     * loop, and the single read and parse run outside syncMsgFilter.
     */
    private void physicalMode4ClearDTC(RetrieveDTCInput retDTCInput)
            throws VehicleCommsException {
        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();
        // The filter is enabled before writing; the finally disables it even if the write or read
        // throws.
        serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
        List<VehicleMessage> vehicleMessages = new ArrayList<>();

        // Same framing as the clear request: 4 big-endian address bytes, then the readMode4
        // service bytes, in a buffer of exactly that length.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        byte[] serviceMessage = UdsServiceRequest.readMode4.getServiceMessage();

        vehicleMessages.add(new VehicleMessage(protocol,
                ByteBuffer.allocate(nodeAddress.length + serviceMessage.length)
                        .put(nodeAddress)
                        .put(serviceMessage)
                        .array()));

        try {
            // add comm bus
            serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, WRITE_TIMEOUT);
            // A single read decides the outcome; a reply arriving after this read is not parsed
            // here.
            List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);

            Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(
                    new HashSet<Map.Entry<Integer, VehicleNetwork>>());

            serviceProcessorImpl.getServiceProcessorHelper().parseMessageReceived(
                    serviceProcessorImpl.getRespondedModuleNodes(), negRespondedModuleNodes, messages, protocol);
            // Merged under the lock because sibling tasks add to the same plain HashSet.
            synchronized (syncMsgFilter) {
                mode4Response.addAll(negRespondedModuleNodes);
            }
        } catch (VehicleCommsException e) {
            LOG.error("physical Mode4 ClearDTC failed ", e);
            throw e;
        } finally {
            // Disable the module filter
            serviceProcessorImpl.moduleMsgFilterDisabled(protocol, moduleAddr);
        }
    }

    /**
     * Clears DTCs functionally per network, then physically for modules that
     * did not respond.
     */
    public void clearDtcsFunctional(FuncRetrieveDTCInput request) throws VehicleCommsException {
        LOG.warn("starting SefltestService ClearDtcs Functional !!!");
        // Emptied on the calling thread before any network task starts; the negatives gathered in
        // this run are what getClearDTCnegResponse returns afterwards.
        cleardtcNegResponse.clear();

        // One task per network entry of getFuncRetrieveInput; the helpers read only the network
        // key, never the category set.
        List<Callable<Void>> callables = new ArrayList<>();

        for (Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput()
                .entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The manufacturer is read from the processor each time a task runs, choosing
                    // the two-pass fucnClearDtcForVW for the one matching value and fucnClearDtc
                    // for all others.
                    if (serviceProcessorImpl.getVehicleManufacturerName() == VehicleManufacturer.VW) {
                        return fucnClearDtcForVW(protocolSpec, request);
                    } else {
                        return fucnClearDtc(protocolSpec, request);
                    }
                }
            };

            callables.add(asyncCall);
        }

        try {
            serviceProcessorImpl.executeAsync(callables);

            // After the functional tasks finish, each module whose (address, network) key is
            // missing from respondedModuleNodes is retried by physical address.
            List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<>();
            Map.Entry<Integer, VehicleNetwork> key = null;

            for (RetrieveDTCInput req : request.getAllModuleData()) {
                // SimpleImmutableEntry follows the Map.Entry equals and hashCode contract, so it
                // matches stored entries of any Map.Entry class with the same address and network.
                key = new AbstractMap.SimpleImmutableEntry<>(req.getModuleAddr(), req.getVehicleNetworkProtocol());

                if (!serviceProcessorImpl.getRespondedModuleNodes().contains(key)) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding  {}", req.getModuleAddr());
                }
            }

            if (!notRespondedModuleData.isEmpty()) {
                // The fallback runs through clearDtcsPhysical, which empties cleardtcNegResponse
                // unless the processor is in all-controller mode. The functional negatives are
                // therefore copied here and merged back after the physical retries.
                Set<Map.Entry<Integer, VehicleNetwork>> funcNegResponse = new HashSet<>(cleardtcNegResponse);
                clearDiagnosticTroubleCodes(notRespondedModuleData);
                cleardtcNegResponse.addAll(funcNegResponse);
            }

            // The second scan logs modules still silent after the physical retry.
            notRespondedModuleData.clear();
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                key = new AbstractMap.SimpleImmutableEntry<>(req.getModuleAddr(), req.getVehicleNetworkProtocol());

                if (!serviceProcessorImpl.getRespondedModuleNodes().contains(key)) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding After Physical request {}", req.getModuleAddr());
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or task failure skips the physical fallback entirely.
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Clears DTCs on one network with a single functional request and waits out pending answers.
     * The whole method holds syncMsgFilter, so functional clears on different networks run one at
     * a time even though they are submitted as parallel tasks. Nothing is sent unless GGDS-flagged
     * modules exist on this network, though the connect still happens.
     */
    private Void fucnClearDtc(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request)
            throws VehicleCommsException {
        synchronized (syncMsgFilter) {
            long startTime = System.currentTimeMillis();
            VehicleNetwork protocol = protocolSpec.getKey();

            // The functional address for this network comes from the processor and is framed as 4
            // big-endian bytes.
            byte[] nodeAddress = ByteBuffer.allocate(4)
                    .putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol))
                    .array();

            VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);

            List<Integer> lstFilterModuleAddr = new ArrayList<>();
            commObj.connect(protocol);
            //
            // filter all GGDS modules
            //
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                // Only GGDS-flagged modules on this network get a reply filter; their addresses
                // are kept so the finally disables exactly those.
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    // enable filter for each module before reading
                    lstFilterModuleAddr.add(req.getModuleAddr());
                    serviceProcessorImpl.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }

            if (!lstFilterModuleAddr.isEmpty()) {
                List<VehicleMessage> vehicleMessages = new ArrayList<>();

                byte[] serviceMessage = UdsServiceRequest.clearDiagnosticTroubleCodesGgds.getServiceMessage();

                // The buffer is fixed at 8 bytes: 4 address bytes plus up to 4 service bytes. A
                // shorter service message leaves zero padding, and a longer one makes put throw
                // BufferOverflowException.
                vehicleMessages.add(new VehicleMessage(protocol,
                        ByteBuffer.allocate(8)
                                .put(nodeAddress)
                                .put(serviceMessage)
                                .array()));

                try {
                    // add comm bus
                    commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);

                    Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(
                            new HashSet<Map.Entry<Integer, VehicleNetwork>>());

                    // Retry budget example: after a pending answer, each empty read costs a 2000
                    // ms delay. After 10 such retries, about 20 s of delay plus read time, an
                    // empty read is parsed and the loop ends unless parsing reports pending again.
                    // The counter is never reset, so later pending answers share the same budget.
                    boolean bPendingResponse = false;
                    int bPendingResRetryCount = 0;

                    while (true) {
                        long startTimeFlush = System.currentTimeMillis();
                        List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 200, 100,
                                600);
                        LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****",
                                protocol, (System.currentTimeMillis() - startTimeFlush));
                        // Pattern for pending response
                        if (bPendingResponse && messages.isEmpty() && (bPendingResRetryCount < 10)) {
                            serviceProcessorImpl.delay(2000);
                            bPendingResRetryCount++;
                            continue;
                        }

                        serviceProcessorImpl.getServiceProcessorHelper()
                                .parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                        negRespondedModuleNodes, messages, protocol);

                        // A pending code as the last NRC means a module asked for more time. The
                        // helper flag is set, the NRC is cleared so it is not seen twice, and
                        // reading resumes, now allowing the empty-read retries above.
                        if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null &&
                                serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
                            serviceProcessorImpl.getServiceProcessorHelper().setPendingResponseDetected(true);
                            serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
                            bPendingResponse = true;
                            continue;
                        }

                        // Any other outcome, including an empty read before any pending answer,
                        // ends reading.
                        break;
                    }

                    // Reset so later users of the shared helper do not see this network as still
                    // pending.
                    serviceProcessorImpl.getServiceProcessorHelper().setPendingResponseDetected(false);
                    LOG.debug("Exit the readmsg");
                    LOG.debug("*****[SELTTEST SEVICE] clearDtc on {} took {} ms *****",
                            protocol.name(), (System.currentTimeMillis() - startTime));

                    // Added while still holding the method-wide syncMsgFilter, like the merges in
                    // physicalClearDTC.
                    cleardtcNegResponse.addAll(negRespondedModuleNodes);
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading DTCs", e);
                    throw e;
                } finally {
                    // Disabled all modules
                    for (int addr : lstFilterModuleAddr) {
                        serviceProcessorImpl.moduleMsgFilterDisabled(protocol, addr);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Variant of fucnClearDtc that uses the fixed FUNCTIONAL_NODE_ADDR_VW address instead of a
     * per-network one and sends the functional clear twice, with 29-bit addressing on for the
     * first pass only. It uses the same pending retry loop but does not set the helper's pending
     * flag. The whole method holds syncMsgFilter.
     */
    private Void fucnClearDtcForVW(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request)
            throws VehicleCommsException {
        synchronized (syncMsgFilter) {

            long startTime = System.currentTimeMillis();
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(BaseServiceProcessor.FUNCTIONAL_NODE_ADDR_VW).array();
            VehicleNetwork protocol = protocolSpec.getKey();
            VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);

            List<Integer> lstFilterModuleAddr = new ArrayList<>();
            // Set before connect. It is reset in the finally of the first pass, or after the
            // passes when nothing is sent.
            commObj.setIs29bitNode(true);
            commObj.connect(protocol);
            //
            // filter all GGDS modules
            //
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    // enable filter for each module before reading
                    lstFilterModuleAddr.add(req.getModuleAddr());
                    serviceProcessorImpl.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }

            // Both passes send the same request; a failure in the first pass rethrows before the
            // second is attempted.
            for (int i = 0; i < 2; i++) {
                List<VehicleMessage> vehicleMessages = new ArrayList<>();
                if (!lstFilterModuleAddr.isEmpty()) {
                    byte[] serviceMessage = UdsServiceRequest.clearDiagnosticTroubleCodesGgds.getServiceMessage();

                    vehicleMessages.add(new VehicleMessage(protocol,
                            ByteBuffer.allocate(8)
                                    .put(nodeAddress)
                                    .put(serviceMessage)
                                    .array()));
                    try {
                        // add comm bus
                        commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
                        Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(
                                new HashSet<Map.Entry<Integer, VehicleNetwork>>());
                        // Retry state is per pass, so each pass gets its own ten empty-read
                        // retries of 2000 ms.
                        boolean bPendingResponse = false;
                        int bPendingResRetryCount = 0;

                        while (true) {
                            long startTimeFlush = System.currentTimeMillis();
                            List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 200,
                                    100, 600);
                            LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****",
                                    protocol, (System.currentTimeMillis() - startTimeFlush));
                            // Pattern for pending response
                            if (bPendingResponse && messages.isEmpty() && (bPendingResRetryCount < 10)) {
                                serviceProcessorImpl.delay(2000);
                                bPendingResRetryCount++;
                                continue;
                            }
                            serviceProcessorImpl.getServiceProcessorHelper()
                                    .parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                            negRespondedModuleNodes, messages, protocol);

                            if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null &&
                                    serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
                                serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
                                bPendingResponse = true;
                                continue;
                            }

                            break;
                        }
                        LOG.debug("Exit the readmsg");
                        LOG.debug("*****[SELTTEST SEVICE] clearDtc on {} took {} ms *****",
                                protocol.name(), (System.currentTimeMillis() - startTime));
                    } catch (VehicleCommsException e)  {
                        LOG.error("Error reading DTCs", e);
                        // The finally releases filters only when i is 1, so a first-pass failure
                        // releases them here before rethrowing.
                        if (i == 0) {
                            for (int addr : lstFilterModuleAddr) {
                                serviceProcessorImpl.moduleMsgFilterDisabled(protocol, addr);
                            }
                        }
                        throw e;
                    } finally {
                        // Disabled all modules
                        if (i == 1) {
                            for (int addr : lstFilterModuleAddr) {
                                serviceProcessorImpl.moduleMsgFilterDisabled(protocol, addr);
                            }
                        }
                        // This finally runs after every pass, so the 29-bit addressing set before
                        // connect is switched off once the first request has been read, and the
                        // second pass goes out with it off. Module filters are released after
                        // the second pass, when i is 1, or when the first pass fails.
                        commObj.setIs29bitNode(false);
                    }

                }
            }
            commObj.setIs29bitNode(false);
        }
        return null;
    }

    /**
     * Sends the functional readMode4 request on every network in the request, using
     * funcReadMode4ClearDtc regardless of manufacturer, and does no physical follow-up for silent
     * modules.
     */
    public void readMode4AdditionalCall(FuncRetrieveDTCInput request) throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<>();

        for (Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput()
                .entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    LOG.info("mode4 7DF call initiated");
                    return funcReadMode4ClearDtc(protocolSpec, request);
                }
            };

            callables.add(asyncCall);
        }
        try {
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }

    }

    /**
     * Runs the functional readMode4 request over all networks, then physical retries. The
     * manufacturer comes from vehicle data fetched through CommandInvoker, not from the processor
     * as in clearDtcsFunctional. The shared negRespondedModuleNodes set goes only to
     * funcReadMode4ClearDtcforVW, so only that variant's negatives trigger retries; otherwise only
     * modules missing from respondedModuleNodes are retried. Retries go through
     * readMode4ClearDiagnosticTroubleCodes, so mode4Response then holds their negatives, or stays
     * unchanged when nothing is retried.
     */
    public void readMode4Functional(FuncRetrieveDTCInput request) throws VehicleCommsException {
        LOG.warn("starting SefltestService Mode4 ClearDtcs Functional !!!");

        List<Callable<Void>> callables = new ArrayList<>();
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        // Synchronized because several network tasks may add to it at the same time.
        Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(
                new HashSet<Map.Entry<Integer, VehicleNetwork>>());

        for (Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput()
                .entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.VW) {
                        return funcReadMode4ClearDtcforVW(protocolSpec, request, negRespondedModuleNodes);
                    } else {
                        return funcReadMode4ClearDtc(protocolSpec, request);
                    }
                }
            };

            callables.add(asyncCall);
        }
        try {
            serviceProcessorImpl.executeAsync(callables);
            List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<>();
            Map.Entry<Integer, VehicleNetwork> key = null;
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                key = new AbstractMap.SimpleImmutableEntry<>(req.getModuleAddr(), req.getVehicleNetworkProtocol());
                // A module is retried physically when it never answered, or when it answered
                // negatively in a functional pass.
                if (!serviceProcessorImpl.getRespondedModuleNodes().contains(key) || negRespondedModuleNodes
                        .contains(key)) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Negative or not Responding  {}", req.getModuleAddr());
                }
            }
            if (!notRespondedModuleData.isEmpty()) {
                readMode4ClearDiagnosticTroubleCodes(notRespondedModuleData);
            }
            // The second scan logs only modules absent from respondedModuleNodes; negative answers
            // are not rechecked.
            notRespondedModuleData.clear();
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                key = new AbstractMap.SimpleImmutableEntry<>(req.getModuleAddr(), req.getVehicleNetworkProtocol());
                if (!serviceProcessorImpl.getRespondedModuleNodes().contains(key)) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding After Physical request {}", req.getModuleAddr());
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        }

    }

    /**
     * Sends the readMode4 request functionally on one network and parses a single read, with no
     * pending-response handling. The lock is held throughout, and nothing is sent unless
     * GGDS-flagged modules exist on this network.
     */
    private Void funcReadMode4ClearDtc(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request)
            throws VehicleCommsException {
        synchronized (syncMsgFilter) {
            long startTime = System.currentTimeMillis();
            VehicleNetwork protocol = protocolSpec.getKey();

            byte[] nodeAddress = ByteBuffer.allocate(4)
                    .putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol))
                    .array();

            VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);

            List<Integer> lstFilterModuleAddr = new ArrayList<>();
            commObj.connect(protocol);
            //
            // filter all GGDS modules
            //
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    // enable filter for each module before reading
                    lstFilterModuleAddr.add(req.getModuleAddr());
                    serviceProcessorImpl.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }

            if (!lstFilterModuleAddr.isEmpty()) {
                List<VehicleMessage> vehicleMessages = new ArrayList<>();

                byte[] serviceMessage = UdsServiceRequest.readMode4.getServiceMessage();

                // Fixed 5-byte buffer: 4 address bytes and one service byte; put throws
                // BufferOverflowException if the readMode4 message is longer.
                vehicleMessages.add(new VehicleMessage(protocol,
                        ByteBuffer.allocate(5)
                                .put(nodeAddress)
                                .put(serviceMessage)
                                .array()));

                try {
                    // add comm bus
                    commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
                    long startTimeFlush = System.currentTimeMillis();
                    List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 200, 100, 600);
                    LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****",
                            protocol, (System.currentTimeMillis() - startTimeFlush));
                    Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections.synchronizedSet(
                            new HashSet<Map.Entry<Integer, VehicleNetwork>>());

                    serviceProcessorImpl.getServiceProcessorHelper()
                            .parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                    negRespondedModuleNodes, messages, protocol);
                    LOG.debug(
                            "*****[SELTTEST SEVICE] mode4 on {} took {} ms *****",
                            protocol.name(), (System.currentTimeMillis() - startTime));
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading DTCs", e);
                    throw e;
                } finally {
                    // Disabled all modules
                    for (int addr : lstFilterModuleAddr) {
                        serviceProcessorImpl.moduleMsgFilterDisabled(protocol, addr);
                    }
                }

            }
        }
        return null;
    }

    /**
     * Functional readMode4 for one network using the fixed FUNCTIONAL_NODE_ADDR_VW address, sent
     * twice. The first pass uses whatever addressing commObj already has, and the second follows
     * setIs29bitNode(true). Negatives from both passes go into the caller's shared set, and the
     * finally releases filters and turns 29-bit addressing off.
     */
    private Void funcReadMode4ClearDtcforVW(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request, Set<Map.Entry<Integer, VehicleNetwork>> negRespondedModuleNodes)
            throws VehicleCommsException {
        synchronized (syncMsgFilter) {

            long startTime = System.currentTimeMillis();

            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(BaseServiceProcessor.FUNCTIONAL_NODE_ADDR_VW).array();

            VehicleNetwork protocol = protocolSpec.getKey();

            VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);

            List<Integer> lstFilterModuleAddr = new ArrayList<>();
            commObj.connect(protocol);

            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    // enable filter for each module before reading
                    lstFilterModuleAddr.add(req.getModuleAddr());
                    serviceProcessorImpl.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }

            try {
                for (int i = 0; i < 2; i++) {
                    // With no GGDS-flagged modules on this network both passes send nothing,
                    // though setIs29bitNode(true) still runs.
                    if (!lstFilterModuleAddr.isEmpty()) {
                        List<VehicleMessage> vehicleMessages = new ArrayList<>();

                        byte[] serviceMessage = UdsServiceRequest.readMode4.getServiceMessage();
                        vehicleMessages.add(new VehicleMessage(protocol,
                                ByteBuffer.allocate(5)
                                        .put(nodeAddress)
                                        .put(serviceMessage)
                                        .array()));
                        // add comm bus
                        commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
                        long startTimeFlush = System.currentTimeMillis();
                        List<VehicleMessage> messages = serviceProcessorImpl
                                .flushIncomingMessages(protocol, 200, 100, 600);
                        LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****",
                                protocol, (System.currentTimeMillis() - startTimeFlush));
                        // Both passes parse into the caller's shared set, so a module answering
                        // negatively in either pass is retried physically by readMode4Functional.
                        serviceProcessorImpl.getServiceProcessorHelper()
                                .parseMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                        negRespondedModuleNodes, messages, protocol);
                        LOG.debug(
                                "*****[SELTTEST SEVICE] mode4 on {} took {} ms *****",
                                protocol.name(), (System.currentTimeMillis() - startTime));
                    }
                    // Switched on after each pass, even when nothing was sent, so only the second
                    // pass uses 29-bit addressing; the finally switches it back off.
                    commObj.setIs29bitNode(true);
                }
            } catch (VehicleCommsException e) {
                LOG.error("Error reading DTCs", e);
                throw e;
            } finally {
                // Disabled all modules
                for (int addr : lstFilterModuleAddr) {
                    serviceProcessorImpl.moduleMsgFilterDisabled(protocol, addr);
                }
                commObj.setIs29bitNode(false);
            }
        }
        return null;
    }

    /**
     * Appends the results of repeated flushIncomingMessages reads to the caller's list and stops
     * at the first empty read, so it returns only after one full read brings nothing.
     */
    protected void requestReadMsgUntilNoResponse(VehicleNetwork protocol, List<VehicleMessage> messages)
            throws VehicleCommsException {
        List<VehicleMessage> messages1;
        do {
            messages1 = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 700);
            if (!messages1.isEmpty()) {
                messages.addAll(messages1);
                LOG.debug("flushIncomingMessages return data, Retry readmessage");
            }
        } while (!messages1.isEmpty());
    }

    /**
     * Returns the live field, not a copy, so a later readMode4 batch clears and refills what the
     * caller holds.
     */
    public Set<Map.Entry<Integer, VehicleNetwork>> getMode4Response() {
        return mode4Response;
    }

    /**
     * Also the live set: a later clearDtcsPhysical call outside all-controller mode, or any
     * clearDtcsFunctional call, empties it in place.
     */
    public Set<Map.Entry<Integer, VehicleNetwork>> getClearDTCnegResponse() {
        return cleardtcNegResponse;
    }

}
