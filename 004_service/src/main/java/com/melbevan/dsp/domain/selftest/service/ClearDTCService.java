/*
 * Clears stored diagnostic trouble codes and sends mode 4 requests to vehicle modules. Requests go
 * either physically, one module at a time, or functionally, one request per network, with a
 * physical retry for modules that stay silent. Public entry points group modules by network, wrap
 * each send in a Callable and hand the batch to the shared RetrieveDTCService's executeAsync. Each
 * send puts a 4-byte big-endian node address in front of the service bytes, then reads replies
 * through flushIncomingMessages and parseMessageReceived. Connections, module filters, the
 * responded-module set and the NRC helper all belong to that shared service, while this class
 * gathers negative responders in cleardtcNegResponse and mode4Response.
 */
package com.melbevan.dsp.domain.selftest.service;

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
 * Clear DTCs for ECUs on the vehicle
 *
 */
public class ClearDTCService {

    /**
     * Class-wide logger; the timing lines in the functional handlers are written at debug level,
     * so they only appear when debug logging is on for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClearDTCService.class);
    /**
     * Passed unchanged as the timeout argument of every writeMessages call in this class;
     * physical, functional and VW sends all use it.
     */
    private static final int WRITE_TIMEOUT = 500;
    /**
     * Everything this class talks to goes through this instance: connections per network, module
     * filters, the responded-module set, the NRC helper, delays and async execution.
     */
    private final RetrieveDTCService dtcsService;//Access from RetrieveDTCService
    /**
     * Lock held by all four functional handlers for their whole exchange. However executeAsync
     * schedules the per-network callables, only one functional send, with its filters on, runs at
     * a time on this instance.
     */
    private final Object syncMsgFilter = new Object();
    /**
     * Negative responders from physical mode 4 sends. It is synchronized because several module
     * callables add to it. It is emptied at the start of each readMode4ClearDiagnosticTroubleCodes
     * call.
     */
    private final Set<Integer> mode4Response = Collections.synchronizedSet(new HashSet<Integer>());
    // Modules that responded negatively to clear DTC
    private final Set<Integer> cleardtcNegResponse = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Uses the shared RetrieveDTCService instance
     */
    public ClearDTCService() {

        // Takes the shared instance once at construction, so every ClearDTCService works against
        // the same comms state and responded-module set.
        dtcsService = RetrieveDTCService.getSingleton(null);//Access from RetrieveDTCService
    }

    /**
     * Send Uds Clear DTC message
     *
     * @param requestData Modules which need to be diagnosed
     * @throws VehicleCommsException
     */
    public void clearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        // Requests are grouped by network. Networks are handled one after another in HashSet
        // order, which is unspecified; modules within a network run in parallel. An empty list
        // sends nothing. A null network forms its own group, since HashSet and == both accept
        // null.
        // Negative responses are only reset when not clearing all CM DTCs
        if (!dtcsService.getIsAllCmdtcs()) {
            cleardtcNegResponse.clear();
        }
        // Collects the distinct networks first, so each network is connected and handled as one
        // batch. For example, modules A and B on one network and C on another give two batches:
        // {A, B} and {C}.
        HashSet<VehicleNetwork> lstProtocol = new HashSet<> ();
        for (RetrieveDTCInput req : requestData) {
            if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
                lstProtocol.add(req.getVehicleNetworkProtocol());
            }
        }
        // Each batch finishes through clearDtcsPhysical before the next network starts, because
        // executeAsync is called once per network.
        for (VehicleNetwork vn: lstProtocol) {
            List<RetrieveDTCInput> reqData = new ArrayList<> ();
            for (RetrieveDTCInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }
            // Every network in the set came from at least one request, so this list normally holds
            // at least that request.
            if (!reqData.isEmpty()) {
                clearDtcsPhysical(reqData, vn);
            }
        }
    }

    /**
     * Send UDS mode4 ClearDTC request physically, grouped by network.
     *
     * @param requestData Modules which need to be diagnosed
     * @throws VehicleCommsException
     */
    public void readMode4ClearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        // Same grouping as clearDiagnosticTroubleCodes: one network at a time, modules of that
        // network in parallel.
        // Cleared once per call, before any network is handled.
        mode4Response.clear();
        // Builds the same network grouping as clearDiagnosticTroubleCodes, but each batch goes to
        // mode4ClearDtcsPhysical instead.
        HashSet<VehicleNetwork> lstProtocol = new HashSet<> ();
        for (RetrieveDTCInput req : requestData) {
            if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
                lstProtocol.add(req.getVehicleNetworkProtocol());
            }
        }
        for (VehicleNetwork vn: lstProtocol) {
            List<RetrieveDTCInput> reqData = new ArrayList<> ();
            for (RetrieveDTCInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }
            if (!reqData.isEmpty()) {
                mode4ClearDtcsPhysical(reqData, vn);
            }
        }
    }



    /**
     * ClearDTC service Initiator for different Protocols (CAN ISOCAN)
     *
     * @param requestData Modules which need to be diagnosed
     * @throws VehicleCommsException
     */
    public void clearDtcsPhysical(List<RetrieveDTCInput> requestData, VehicleNetwork vn) throws VehicleCommsException {
        // One callable per module; each one owns the full write-and-read exchange for its module.
        List<Callable<Void>> callables = new ArrayList<> ();
        // Connects the network once before any callable runs, so the parallel module sends share
        // one open connection.
        dtcsService.getCommObj(vn).connect(vn);
        for (final RetrieveDTCInput req : requestData) {
            Callable<Void> asyncCall = new Callable<Void> () {
                @Override
                public Void call () throws Exception {
                    physicalClearDTC(req);
                    return null;
                }
            };
            callables.add(asyncCall);
        }
        try {
            // Failures thrown inside a callable, including the VehicleCommsException rethrown by
            // physicalClearDTC, come back here wrapped, together with interruption. Both go to
            // logAndTranslateCommsExceptions.
            dtcsService.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            dtcsService.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Send Mode 4 ClearDTC request physically to each module
     *
     * @param requestData Modules which need to be diagnosed
     * @throws VehicleCommsException
     */
    public void mode4ClearDtcsPhysical(List<RetrieveDTCInput> requestData, VehicleNetwork vn) throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<> ();
        // Connects once for the whole batch, as clearDtcsPhysical does, before the per-module mode
        // 4 callables are queued.
        dtcsService.getCommObj(vn).connect(vn);
        // This is cleared once per call of readMode4ClearDiagnosticTroubleCodes.
        for (final RetrieveDTCInput req : requestData) {
            Callable<Void> asyncCall = new Callable<Void> () {
                @Override
                public Void call () throws Exception {
                    physicalMode4ClearDTC(req);
                    return null;
                }
            };
            callables.add(asyncCall);
        }
        try {
            // Failures are handled as in clearDtcsPhysical. Any negatives already added to
            // mode4Response by modules that finished stay in the set.
            dtcsService.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            dtcsService.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Send UDS ClearDiagnosticTroubleCodes service message to ECU
     *
     * @param retDTCInput Module to which ClearDTC message should be sent
     * @throws VehicleCommsException
     */
    private void physicalClearDTC(RetrieveDTCInput retDTCInput) throws VehicleCommsException {
        // Network and address come from the request itself, so one callable needs nothing else
        // from its batch.
        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();
        // When isGGDSModule is false the Gds clear message is chosen; when it is true the Ggds
        // message is chosen.
        boolean isGDS = !retDTCInput.isGGDSModule();

        // The filter for this module is switched on before the write and switched off in the
        // finally block below, so a failed write or read never leaves it on.
        dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);
        List<VehicleMessage> vehicleMessages = new ArrayList<> ();
        // The address is written big-endian into 4 bytes. For example, address 0x0102 becomes 00
        // 00 01 02.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        byte[] serviceMessage = isGDS ? UdsServiceRequest.clearDiagnosticTroubleCodesGds.getServiceMessage()
                : UdsServiceRequest.clearDiagnosticTroubleCodesGgds.getServiceMessage();


        // The frame is the 4 address bytes followed by the whole service message. A 3-byte service
        // message, for instance, gives a 7-byte payload.
        vehicleMessages.add(
                new VehicleMessage(protocol, ByteBuffer.allocate(nodeAddress.length + serviceMessage.length)
                        .put(nodeAddress).put(serviceMessage).array()));
        try {
            dtcsService.getCommObj(protocol).writeMessages(vehicleMessages, WRITE_TIMEOUT);
            Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer> ());
            // Becomes true once the module reports 120 (response pending). From then on, empty
            // reads are treated as waiting rather than as the end of the exchange.
            boolean bPendingResponse = false;
            int bPendingResRetryCount = 0;
            do {
                // Each pass reads whatever has arrived on this network since the write or since
                // the last pass.
                List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 100, 100, 600);
                // Only empty reads after a pending reply use up retries. With 10 retries that is
                // up to 20 seconds of delay on top of the read time. Once the count reaches 10, an
                // empty read is parsed like any other and ends the loop unless the helper again
                // reports 120.
                if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 10) {

                    // wait 2 seconds before polling again
                    dtcsService.delay(2000);
                    bPendingResRetryCount++;//Increment retry count
                    continue;
                }

                // The batch is parsed into the shared responded set and this call's own negative
                // set. The helper keeps the last negative response code, which the check below
                // reads.
                dtcsService.getRetrieveDTCServiceHelper().parseMessageReceived(dtcsService.getRespondedModuleNodes(),
                        negRespondedModuleNodes, messages);

                // 120 (0x78): request correctly received, response pending
                if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null &&
                        dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 120) {
                    // The code is cleared before the next read so a later batch is not judged by
                    // this one's status. A batch that again reports 120 keeps the loop going
                    // without using up a retry.
                    dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
                    bPendingResponse = true;
                } else {
                    LOG.debug("Exit the readmsg");
                    // Negatives are copied to the class-wide set only when the exchange ends
                    // normally. An exception leaves them out.
                    cleardtcNegResponse.addAll(negRespondedModuleNodes);
                    break;
                }
            } while (true);

        } catch (VehicleCommsException e) {
            LOG.error("physicalClearDTC failed ", e);
            // Rethrown after logging so that executeAsync, and then logAndTranslateCommsExceptions
            // in clearDtcsPhysical, sees the failure.
            throw e;
        } finally {
            dtcsService.moduleMsgFilterDisabled(protocol, moduleAddr);
        }
    }

    /**
     * Send UDS Mode4 ClearDTC service message to ECU
     *
     * @param retDTCInput Module to which Mode 4 ClearDTC message should be sent
     * @throws VehicleCommsException
     */
    private void physicalMode4ClearDTC(RetrieveDTCInput retDTCInput) throws VehicleCommsException {
        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();

        dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);
        List<VehicleMessage> vehicleMessages = new ArrayList<> ();
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        byte[] serviceMessage = UdsServiceRequest.readMode4.getServiceMessage();

        vehicleMessages.add(
                new VehicleMessage(protocol, ByteBuffer.allocate(nodeAddress.length + serviceMessage.length)
                        .put(nodeAddress).put(serviceMessage).array()));
        try {
            dtcsService.getCommObj(protocol).writeMessages(vehicleMessages, WRITE_TIMEOUT);

            List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 100, 100, 600);

            Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer> ());
            dtcsService.getRetrieveDTCServiceHelper().parseMessageReceived(dtcsService.getRespondedModuleNodes(),
                    negRespondedModuleNodes, messages);
            mode4Response.addAll(negRespondedModuleNodes);

        } catch (VehicleCommsException e) {
            LOG.error("physical Mode4 ClearDTC failed ", e);
            throw e;
        } finally {
            dtcsService.moduleMsgFilterDisabled(protocol, moduleAddr);
        }
    }

    /**
     * Send UDS ClearDiagnosticTroubleCodes service message to ECU
     *
     * @param request Modules which requires to filter message per module
     * @throws VehicleCommsException
     */
    public void clearDtcsFunctional(final FuncRetrieveDTCInput request) throws VehicleCommsException {
        // Flow: send functionally per network, then resend physically to every module still
        // missing from the responded set, then log any that are still missing.
        LOG.warn("starting SefltestService ClearDtcs Functional !!!");
        // This path always starts with an empty negative set, unlike clearDiagnosticTroubleCodes,
        // which keeps it when getIsAllCmdtcs is true.
        cleardtcNegResponse.clear();
        List<Callable<Void>> callables = new ArrayList<> ();
        for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request
                .getFuncRetrieveInput().entrySet()) {
            Callable<Void> asyncCall = new Callable<Void> () {
                @Override
                public Void call () throws Exception {
                    // The maker is read from the shared service each time a callable runs; VW
                    // networks get the fixed-address, two-pass send.
                    if (dtcsService.getVehicleManufacturerName() == VehicleManufacturer.VW) {
                        return fucnClearDtcForVW(protocolSpec, request);
                    } else {
                        return fucnClearDtc(protocolSpec, request);
                    }
                }
            };
            callables.add(asyncCall);
        }
        try {
            dtcsService.executeAsync(callables);
            // Runs only after executeAsync returns, so the responded set now holds every
            // functional reply parsed so far.
            List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<> ();
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (!dtcsService.getRespondedModuleNodes().contains(req.getModuleAddr())) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding  {}", req.getModuleAddr());
                }
            }
            if (!notRespondedModuleData.isEmpty()) {
                // A copy of the functional negatives is taken because clearDiagnosticTroubleCodes
                // may clear cleardtcNegResponse. Adding the copy back afterwards keeps both
                // functional and physical negatives in the set.
                Set<Integer> funcNegResponse = new HashSet<>(cleardtcNegResponse);
                clearDiagnosticTroubleCodes(notRespondedModuleData);
                cleardtcNegResponse.addAll(funcNegResponse);
            }

            // Reuses the list to log modules that gave no reply even to the physical request.
            notRespondedModuleData.clear();
            //Update the Un-responded list again after Physical request
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (!dtcsService.getRespondedModuleNodes().contains(req.getModuleAddr())) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding After Physical request {}", req.getModuleAddr());
                }
            }

        } catch (InterruptedException | ExecutionException e) {
            dtcsService.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Send functional ClearDTC message on the network's functional address to the modules
     *
     * @param protocolSpec Vehicle network protocol with supported Module Specification
     * @param request Modules which requires to filter message per module
     * @throws VehicleCommsException
     */
    private Void fucnClearDtc(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request) throws VehicleCommsException {


        // The lock covers connect, filter setup, the write and the whole pending-response loop for
        // this network.
        synchronized (syncMsgFilter) {
            long startTime = System.currentTimeMillis();
            VehicleNetwork protocol = protocolSpec.getKey();
            // The network's functional address is written big-endian into the first 4 bytes, as
            // module addresses are in the physical path.
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(dtcsService.getFunctionalNodeAddress(protocol)).array();
            VehicleComms commObj = dtcsService.getCommObj(protocol);
            List<Integer> lstFilterModuleAddr = new ArrayList<> ();
            // Connects here as well as in the physical path, because this callable may run before
            // any physical batch has opened the network.
            commObj.connect(protocol);
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                // Only modules with isGGDSModule true on this network get a filter. If none match,
                // nothing is sent, and those modules are left to the physical retry in
                // clearDtcsFunctional.
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    int modAddr = req.getModuleAddr();
                    lstFilterModuleAddr.add(modAddr);
                    dtcsService.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }
            if (!lstFilterModuleAddr.isEmpty()) {
                List<VehicleMessage> vehicleMessages = new ArrayList<> ();
                byte[] serviceMessage = UdsServiceRequest.clearDiagnosticTroubleCodesGgds.getServiceMessage();

                // The buffer is fixed at 8 bytes: 4 address bytes plus room for 4 service bytes. A
                // shorter service message leaves zero bytes at the end, and a longer one makes put
                // throw BufferOverflowException.
                vehicleMessages.add(new VehicleMessage(protocol,
                        ByteBuffer.allocate(8)
                                .put(nodeAddress)
                                .put(serviceMessage).array()));
                try {
                    commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
                    Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer> ());
                    boolean bPendingResponse = false;
                    int bPendingResRetryCount = 0;
                    do {
                        long startTimeFlush = System.currentTimeMillis();
                        List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 200, 100, 600);
                        LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****",
                                protocol, System.currentTimeMillis() - startTimeFlush);
                        // Uses the same rule as physicalClearDTC: up to 10 two-second waits on
                        // empty reads once a 120 has been seen.
                        if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 10) {
                            // wait 2 seconds before polling again
                            dtcsService.delay(2000);
                            bPendingResRetryCount++;//Increment retry count
                            continue;
                        }

                        dtcsService.getRetrieveDTCServiceHelper()
                                .parseMessageReceived(dtcsService.getRespondedModuleNodes(),
                                        negRespondedModuleNodes, messages);

                        // 120 (0x78): request correctly received, response pending
                        if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null &&
                                dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 120) {
                            dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
                            bPendingResponse = true;
                        } else {
                            LOG.debug("Exit the readmsg");
                            LOG.debug("*****[SELTTEST SEVICE] clearDtc on {} took {} ms *****", protocol
                                    .name(), System.currentTimeMillis() - startTime);
                            // Negatives from this network are added only when its exchange ends
                            // without a pending code.
                            cleardtcNegResponse.addAll(negRespondedModuleNodes);
                            break;
                        }
                    } while (true);
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading DTCs", e);
                    throw e;
                } finally {
                    // Releases exactly the filters this call turned on, whether the exchange
                    // succeeded or threw.
                    for (int addr : lstFilterModuleAddr) {
                        dtcsService.moduleMsgFilterDisabled(protocol, addr);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Send UDS functional ClearDiagnosticTroubleCodes service message to VW ECU
     *
     * @param protocolSpec Vehicle network protocol with supported Module Specification
     * @param request Modules which requires to filter message per module
     * @throws VehicleCommsException
     */
    private Void fucnClearDtcForVW(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request) throws VehicleCommsException {

        synchronized (syncMsgFilter) {
            long startTime = System.currentTimeMillis();
            byte[] nodeAddress =
                    ByteBuffer.allocate(4).putInt(1792).array();
            VehicleNetwork protocol = protocolSpec.getKey();
            VehicleComms commObj = dtcsService.getCommObj(protocol);
            List<Integer> lstFilterModuleAddr = new ArrayList<> ();
            // 29-bit node addressing is switched on before connect. The first pass's finally block
            // switches it off again, so only the first send goes out with it on.
            commObj.setIs29bitNode(true);
            commObj.connect(protocol);
            // Filters are enabled once, before both passes, for the same GGDS modules on this
            // network as in fucnClearDtc.
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    int modAddr = req.getModuleAddr();
                    lstFilterModuleAddr.add(modAddr);
                    dtcsService.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }
            // Send the request twice; module filters are released after the second pass
            for (int i = 0; i < 2; i++) {
                List<VehicleMessage> vehicleMessages = new ArrayList<> ();
                if (!lstFilterModuleAddr.isEmpty()) {
                    byte[] serviceMessage = UdsServiceRequest.clearDiagnosticTroubleCodesGgds.getServiceMessage();

                    vehicleMessages.add(new VehicleMessage(protocol,
                            ByteBuffer.allocate(8)
                                    .put(nodeAddress)
                                    .put(serviceMessage).array()));
                    // Marks a pass that ended normally. The finally block uses it to tell a
                    // failure, which must release the filters at once, from a first pass that
                    // keeps them for the second.
                    boolean passDone = false;
                    try {
                        commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
                        Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer> ());
                        boolean bPendingResponse = false;
                        int bPendingResRetryCount = 0;
                        do {
                            long startTimeFlush = System.currentTimeMillis();
                            List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 200,
                                    100, 600);
                            LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****",
                                    protocol, System.currentTimeMillis() - startTimeFlush);
                            // Each pass has its own retry counter and pending flag, reset at the
                            // top of the pass.
                            if (bPendingResponse && messages.isEmpty() && bPendingResRetryCount < 10) {

                                // wait 2 seconds before polling again
                                dtcsService.delay(2000);
                                bPendingResRetryCount++;//Increment retry count
                                continue;
                            }

                            // The negatives parsed here stay in this pass's local set; this path
                            // never adds to cleardtcNegResponse.
                            dtcsService.getRetrieveDTCServiceHelper()
                                    .parseMessageReceived(dtcsService.getRespondedModuleNodes(),
                                            negRespondedModuleNodes, messages);

                            // 120 (0x78): request correctly received, response pending
                            if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null &&
                                    dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 120) {
                                dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
                                bPendingResponse = true;
                            } else {
                                LOG.debug("Exit the readmsg");
                                LOG.debug("*****[SELTTEST SEVICE] clearDtc on {} took {} ms *****",
                                        protocol.name(), System.currentTimeMillis() - startTime);
                                break;
                            }
                        } while (true);
                        passDone = true;
                    } catch (VehicleCommsException e) {
                        LOG.error("Error reading DTCs", e);
                        throw e;
                    } finally {
                        // Filters are released after the second pass, or after whichever pass
                        // throws. A throw also ends the loop, so no pass runs with its filters
                        // already released.
                        if (i == 1 || !passDone) {
                            for (int addr : lstFilterModuleAddr) {
                                dtcsService.moduleMsgFilterDisabled(protocol, addr);
                            }
                        }
                        commObj.setIs29bitNode(false);
                    }
                }
            }
            // Also covers the case with no GGDS modules on this network, where no pass runs and
            // the flag set above would otherwise stay on.
            commObj.setIs29bitNode(false);

        }
        return null;
    }

    /**
     * Send functional mode 4 ClearDTC request on each network.
     *
     * @param request Modules which requires to filter message per module
     * @throws VehicleCommsException
     */
    public void readMode4AdditionalCall(final FuncRetrieveDTCInput request) throws VehicleCommsException {
        // Queues one functional mode 4 callable per network through the non-VW handler. Nothing
        // here checks the maker or retries physically.
        List<Callable<Void>> callables = new ArrayList<> ();
        for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request
                .getFuncRetrieveInput().entrySet()) {
            Callable<Void> asyncCall = new Callable<Void> () {
                @Override
                public Void call () throws Exception {
                    LOG.info("mode4 7DF call initiated");
                    return funcReadMode4ClearDtc(protocolSpec, request);
                }
            };
            callables.add(asyncCall);
        }
        try {
            // Failures go to logAndTranslateCommsExceptions, as in the other batch methods.
            dtcsService.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            dtcsService.logAndTranslateCommsExceptions(e);
        }
    }

    /**
     * Send mode 4 ClearDTC as a functional request, then physically to modules
     * that did not respond or responded negatively.
     *
     * @param request Modules which requires to filter message per module
     * @throws VehicleCommsException
     */
    public void readMode4Functional(final FuncRetrieveDTCInput request) throws VehicleCommsException {
        LOG.warn("starting SefltestService Mode4 ClearDtcs Functional !!!");
        List<Callable<Void>> callables = new ArrayList<> ();
        // The maker for this path is fetched once, through a GetVehicleData command, before any
        // callable is queued.
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        final VehicleData vehicleManufacturer = (VehicleData) commandInvoker.invoke(new GetVehicleData());
        // Shared by every network's callable, but only the VW handler writes to it. The non-VW
        // handler parses into its own local set, so for other makers only silent modules are
        // retried physically.
        Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer> ());
        for (final Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request
                .getFuncRetrieveInput().entrySet()) {
            Callable<Void> asyncCall = new Callable<Void> () {
                @Override
                public Void call () throws Exception {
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
            dtcsService.executeAsync(callables);

            //Collect modules that did not respond or responded negatively
            List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<> ();
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                // Modules that never replied and modules that replied negatively both get the
                // physical mode 4 request. For example, with modules 1, 2 and 3, where 1 replied
                // positively, 2 replied negatively and 3 was silent, 2 and 3 are retried.
                if (!dtcsService.getRespondedModuleNodes().contains(req.getModuleAddr())
                        || negRespondedModuleNodes.contains(req.getModuleAddr())) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Negative or not Responding  {}", req.getModuleAddr());
                }
            }
            if (!notRespondedModuleData.isEmpty()) {
                // This clears mode4Response and refills it with the negatives from the physical
                // retry only.
                readMode4ClearDiagnosticTroubleCodes(notRespondedModuleData);
            }

            // Reuses the list to log modules still silent after the physical retry; negative
            // responders are not counted here.
            notRespondedModuleData.clear();
            //Update the Un-responded list again after Physical request
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (!dtcsService.getRespondedModuleNodes().contains(req.getModuleAddr())) {
                    notRespondedModuleData.add(req);
                    LOG.debug("Not Responding After Physical request {}", req.getModuleAddr());
                }
            }

        } catch (InterruptedException | ExecutionException e) {
            dtcsService.logAndTranslateCommsExceptions(e);
        }

    }

    /**
     * Send UDS mode 4 clear DTC service message to ECU
     *
     * @param protocolSpec Vehicle network protocol with supported Module Specification
     * @param request Modules which requires to filter message per module
     * @throws VehicleCommsException
     */
    private Void funcReadMode4ClearDtc(
            Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request) throws VehicleCommsException {

//enable module filer based on the CAN network for which Mode4 is sent.
        synchronized (syncMsgFilter) {
            // The lock is held for the single write-and-read exchange on this network.
            long startTime = System.currentTimeMillis();
            VehicleNetwork protocol = protocolSpec.getKey();
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(dtcsService.getFunctionalNodeAddress(protocol)).array();
            VehicleComms commObj = dtcsService.getCommObj(protocol);
            List<Integer> lstFilterModuleAddr = new ArrayList<> ();
            commObj.connect(protocol);
            for (RetrieveDTCInput req : request.getAllModuleData()) {

                // Filters the same GGDS modules on this network as the functional clear. With
                // none, no mode 4 request is sent on this network.
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    int modAddr = req.getModuleAddr();
                    lstFilterModuleAddr.add(modAddr);
                    dtcsService.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }
            if (!lstFilterModuleAddr.isEmpty()) {
                List<VehicleMessage> vehicleMessages = new ArrayList<> ();
                byte[] serviceMessage = UdsServiceRequest.readMode4.getServiceMessage();
                // The buffer is fixed at 5 bytes: 4 address bytes and one service byte. A longer
                // service message makes put throw BufferOverflowException.
                vehicleMessages.add(new VehicleMessage(protocol,
                        ByteBuffer.allocate(5)
                                .put(nodeAddress)
                                .put(serviceMessage).array()));
                try {
                    commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);
                    long startTimeFlush = System.currentTimeMillis();
                    // There is a single read with no pending-response loop, unlike the clear DTC
                    // handlers.
                    List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 200, 100, 600);
                    LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
                            System.currentTimeMillis() - startTimeFlush);
                    // Negatives from this read are parsed into a local set and are not passed back
                    // to the caller.
                    Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Integer> ());
                    dtcsService.getRetrieveDTCServiceHelper()
                            .parseMessageReceived(dtcsService.getRespondedModuleNodes(),
                                    negRespondedModuleNodes, messages);

                    LOG.debug("*****[SELTTEST SEVICE] mode4 on {} took {} ms *****", protocol.name(),
                            System.currentTimeMillis() - startTime);

                } catch (VehicleCommsException e) {
                    LOG.error("Error reading DTCs", e);
                    throw e;
                } finally {
                    // Releases this call's filters on every outcome.
                    for (int addr : lstFilterModuleAddr) {
                        dtcsService.moduleMsgFilterDisabled(protocol, addr);
                    }
                }

            }
        }
        return null;
    }

    /**
     * Send UDS mode 4 clear DTC service message to VW ECU
     *
     * @param protocolSpec Vehicle network protocol with supported Module Specification
     * @param request Modules which requires to filter message per module
     * @param negRespondedModuleNodes Modules Negative responded as a result of mode 4 clear DTC
     * @throws VehicleCommsException
     */
    private Void funcReadMode4ClearDtcforVW(
            Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec,
            FuncRetrieveDTCInput request, Set<Integer> negRespondedModuleNodes) throws VehicleCommsException {
        synchronized (syncMsgFilter) {
            long startTime = System.currentTimeMillis();
            // Uses the same fixed node address of 1792 as fucnClearDtcForVW, not the network's
            // functional address.
            byte[] nodeAddress =
                    ByteBuffer.allocate(4).putInt(1792).array();
            VehicleNetwork protocol = protocolSpec.getKey();
            VehicleComms commObj = dtcsService.getCommObj(protocol);
            List<Integer> lstFilterModuleAddr = new ArrayList<> ();
            // Connects before any 29-bit change, so the first pass goes out with whatever
            // addressing the connection already has.
            commObj.connect(protocol);
            for (RetrieveDTCInput req : request.getAllModuleData()) {
                if (req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol) {
                    int modAddr = req.getModuleAddr();
                    lstFilterModuleAddr.add(modAddr);
                    dtcsService.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                }
            }
            // Send the request twice; the second pass uses 29-bit node addressing
            try {
                // One try block covers both passes: a failure in either pass skips the rest and
                // goes straight to the cleanup in finally.
                for (int i = 0; i < 2; i++) {
                    if (!lstFilterModuleAddr.isEmpty()) {
                        List<VehicleMessage> vehicleMessages = new ArrayList<> ();
                        byte[] serviceMessage = UdsServiceRequest.readMode4.getServiceMessage();
                        vehicleMessages.add(new VehicleMessage(protocol,
                                ByteBuffer.allocate(5)
                                        .put(nodeAddress)
                                        .put(serviceMessage).array()));
                        commObj.writeMessages(vehicleMessages, WRITE_TIMEOUT);

                        long startTimeFlush = System.currentTimeMillis();
                        // One read per pass. Replies from both passes are parsed into the caller's
                        // shared negative set, so a module negative in either pass is retried
                        // physically.
                        List<VehicleMessage> messages = dtcsService.flushIncomingMessages(protocol, 200, 100, 600);
                        LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol,
                                System.currentTimeMillis() - startTimeFlush);
                        dtcsService.getRetrieveDTCServiceHelper()
                                .parseMessageReceived(dtcsService.getRespondedModuleNodes(),
                                        negRespondedModuleNodes, messages);
                        LOG.debug("*****[SELTTEST SEVICE] mode4 on {} took {} ms *****", protocol.name(),
                                System.currentTimeMillis() - startTime);
                    }
                    // Set at the end of each iteration, so the second pass is sent with 29-bit
                    // addressing. If no module matched, the flag is still set here and then
                    // cleared in finally.
                    commObj.setIs29bitNode(true);
                }
            } catch (VehicleCommsException e) {
                LOG.error("Error reading DTCs", e);
                throw e;
            } finally {
                for (int addr : lstFilterModuleAddr) {
                    dtcsService.moduleMsgFilterDisabled(protocol, addr);
                }
                // Restores normal addressing on every outcome, so later sends on this comms object
                // do not inherit the 29-bit setting.
                commObj.setIs29bitNode(false);
            }
        }
        return null;
    }

    /**
     * Read messages from vehicle communication interface until no more
     * messages in queue.
     *
     * @param protocol       protocol on which to flushIncomingMessages
     * @param messages       messages read from vehicle interface
     * @throws VehicleCommsException
     */
    protected void requestReadMsgUntilNoResponse(VehicleNetwork protocol, List<VehicleMessage> messages) throws VehicleCommsException {
        // Keeps reading until a read comes back empty, adding each non-empty batch to the caller's
        // list.
        List<VehicleMessage> messages1;
        do {
            // These read arguments differ from the other handlers only in the last value, 700
            // instead of 600.
            messages1 = dtcsService.flushIncomingMessages(protocol, 100, 100, 700);
            if (!messages1.isEmpty()) {
                messages.addAll(messages1);
                LOG.debug("flushIncomingMessages return data, Retry readmessage");
            }
        } while (!messages1.isEmpty());
    }

    /**
     * @return Modules that responded negatively to the physical Mode 4 clear DTC request
     */
    public Set<Integer> getMode4Response() {
        // Returns the live synchronized set, not a copy, so the caller sees later changes. Under
        // the Collections.synchronizedSet contract, iterating it requires synchronizing on the
        // set.
        return mode4Response;
    }

    /**
     * @return Modules that responded negatively to Clear DTC
     */
    public Set<Integer> getClearDTCnegResponse() {
        // Returns the live synchronized set of clear DTC negatives. It reflects the latest run,
        // plus earlier ones when getIsAllCmdtcs kept it from being cleared.
        return cleardtcNegResponse;
    }
}
