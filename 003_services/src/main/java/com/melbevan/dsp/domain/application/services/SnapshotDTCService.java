/*
 * Reads DTC snapshot and freeze-frame records from vehicle modules by sending UDS 0x19 0x04
 * requests through the shared service processor. Each of the three public request methods first
 * connects each distinct network protocol once on the calling thread, then runs removeDTCs for
 * that module and protocol on any test result stored under its key. It then queues one callable
 * per input and runs them through executeAsync. Every callable takes the same lock, so only one
 * request and response exchange is in progress at a time. The isOBDFreezeFrame field chooses which
 * record numbers requestSnapShotData asks for.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotInput;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.vehicle.model.Module;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotDTCService {

    private static final Logger LOG = LoggerFactory.getLogger(SnapshotDTCService.class);

    /**
     * Singleton processor that this class and other code share; it supplies comm objects, message
     * filters, incoming-message polling, stored test results and the helper that holds the last
     * negative response code.
     */
    private ServiceProcessorImpl serviceProcessorImpl;
    /**
     * Lock held around every send and poll cycle, so responses are read in the same order as the
     * requests, even when callables run on several threads.
     */
    private Object syncSnapShot = new Object();
    /**
     * Chooses the record numbers in requestSnapShotData: true gives 0x00 and 0xF0, false gives
     * 0x10 and 0x11; the callables write it before each pair of requests.
     */
    private boolean isOBDFreezeFrame = false;

    /**
     * Default constructor.
     */
    public SnapshotDTCService() {
        // Uses the same singleton instance that the rest of the code gets from getSingleton.
        serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
    }

    /**
     * Request all snapshot records for a list of DTCs.
     *
     * @param requestData: list containing parameter data for each DTC.
     * @throws VehicleCommsException
     */
    public void requestJVDTCSnapshotsData(final List<DTCSnapShotInput> requestData) throws VehicleCommsException {

        long start = System.currentTimeMillis();

        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        // Tracks protocols already connected in this call, so inputs that share a protocol trigger
        // only one connect.
        HashSet<VehicleNetwork> lstConnectProto = new HashSet<VehicleNetwork>();
        for (final DTCSnapShotInput req : requestData) {

            VehicleNetwork protocol = req.getVehicleNetworkProtocol();
            if (!lstConnectProto.contains(protocol)) {
                lstConnectProto.add(protocol);
                serviceProcessorImpl.getCommObj(protocol).connect(protocol);
            }

            // Runs on the calling thread for every input before any request goes out, so the
            // stored results for this module are dealt with before the new replies are parsed.
            if (serviceProcessorImpl.getTestResult().containsKey("DSP_SNAPSHOT")) {
                ((DSPTestResult) serviceProcessorImpl.getTestResult().get("DSP_SNAPSHOT"))
                        .removeDTCs(req.getModuleAddr(), req.getVehicleNetworkProtocol());
            }

            // The input is final and captured, so each callable sends the request for its own DTC.
            Callable<Void> asyncCall = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    return requestAllSnapshotEvents(req);
                }
            };

            callables.add(asyncCall);

        }

        try {
            // InterruptedException and ExecutionException from the batch are passed to
            // logAndTranslateCommsExceptions instead of going straight to the caller.
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        } finally {
            // Logs the elapsed milliseconds whether the batch succeeded or failed.
            LOG.info("Total time taken to retrieve snapshots: {}", (System.currentTimeMillis() - start));
        }

    }

    /**
     * Sends one request asking for all snapshot records of a single DTC, then polls and parses
     * replies until no pending response remains; it always returns null to satisfy Callable<Void>.
     */
    private Void requestAllSnapshotEvents(DTCSnapShotInput retDTCInput) throws VehicleCommsException {

        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();
        BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
        // An address unknown to the virtual network leaves the helper's current module unchanged.
        if (baseModule != null) {
            Module module = new Module(baseModule.getAddress(), baseModule.getName());
            VirtualNetworkHelper.setModule(module);
        }
        synchronized (syncSnapShot) {
            // The interrupt flag is only read, not cleared; an interrupted worker returns before
            // anything is written to the bus.
            if (Thread.currentThread().isInterrupted()) {
                LOG.debug("Thread is not alive");
                return null;
            }
            LOG.debug("requestSnapShotData Module {}", Formatters.hex4uc(moduleAddr));
            // Enables the message filter for this module before writing, so its reply can be
            // captured.
            serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
            List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
            // Big-endian four-byte prefix; for example, module 0x0726 gives 0x00, 0x00, 0x07, 0x26
            // ahead of the service bytes.
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
            // UDS 0x19 0x04 request; record number 0xFF asks for all snapshot records
            vehicleMessages.add(new VehicleMessage(
                    protocol,
                    new byte[]{
                            nodeAddress[0],
                            nodeAddress[1],
                            nodeAddress[2],
                            nodeAddress[3],
                            (byte) 0x19,
                            (byte) 0x04,
                            (byte) retDTCInput.getDTCNum1(),
                            (byte) retDTCInput.getDTCNum2(),
                            (byte) retDTCInput.getFailureType(),
                            (byte) 0xFF
                    }));
            try {
                // Writes the single request with the argument 500, then falls into the polling
                // loop below.
                serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, 500);
                boolean bPendingResponse = false;
                int bPendingResRetryCount = 0;
                // The first poll that returns nothing, with no pending reply seen, is still
                // parsed, and the loop then ends; only a pending reply keeps it running.
                while (true) {
                    List<VehicleMessage> messages = serviceProcessorImpl
                            .flushIncomingMessages(protocol, 100, 100, 600);
                    // After a pending reply, empty polls are retried with a 100 delay: the count
                    // goes 0 to 5, and the sixth empty poll is parsed as empty and ends the loop.
                    if (bPendingResponse && (messages.isEmpty())
                            && bPendingResRetryCount < 5) {
                        serviceProcessorImpl.delay(100);
                        bPendingResRetryCount++;
                        continue;
                    } else {

                        // Parses with this class's own method, which records responders in the
                        // processor's set and sets the last NRC if the module reported response
                        // pending.
                        parseSnapShotMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(),
                                messages, retDTCInput, protocol);
                        // NRC 120 (0x78): response pending, keep waiting for the actual answer
                        if (serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null
                                && serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
                            // Clearing the NRC stops the next pass from seeing the same pending
                            // code again, and resetting the count gives each new pending reply
                            // five fresh retries.
                            serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
                            bPendingResponse = true;
                            bPendingResRetryCount = 0;
                            continue;
                        }
                        break;
                    }
                }
            } catch (VehicleCommsException e) {
                LOG.error("requestSnapShotData ", e);
                // The error is logged and rethrown; leaving the synchronized block releases the
                // lock for the next callable.
                throw e;
            }
        }

        return null;
    }

    /**
     * Parse the snapshot messages received.
     * @param respondedModuleNodes
     * @param messages
     * @param retDTCInput
     * @param protocol
     */
    public void parseSnapShotMessageReceived(Set<Map.Entry<Integer, VehicleNetwork>> respondedModuleNodes,
                                             List<VehicleMessage> messages, DTCSnapShotInput retDTCInput, VehicleNetwork protocol) {
        LOG.debug("parseSnapShotMessageReceived Module {}", Formatters.hex4uc(retDTCInput.getModuleAddr()));
        // Handles at most one positive snapshot reply per batch: negative replies are logged and
        // dispatched, and the loop stops at the first matching positive response.
        for (VehicleMessage message : messages) {
            // Messages of four bytes or fewer are skipped before their sender is recorded as
            // responding.
            if (message.getData().length <= 4) {
                continue;
            }

            int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
            // Each module that answered, even with a negative code, is added as an address and
            // protocol pair; duplicates collapse because the caller passes a Set.
            respondedModuleNodes.add(new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol));
            UdsServiceRequest udsReq = message.getServiceRequest();
            if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                LOG.debug("Module {} responded with NRC {}", Formatters.hex4uc(moduleAddr),
                        message.getNegativeResponseCode());
                // A pending code is stored for the caller's loop to act on, and it is not passed
                // to handleNegativeResponse.
                if (message.getNegativeResponseCode().getCode() == BaseServiceProcessor.PENDING_CODE) {
                    serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(message.getNegativeResponseCode());
                    continue;
                }
                // Any other negative code is handed to the helper, and scanning goes on with the
                // next message.
                serviceProcessorImpl.getServiceProcessorHelper().handleNegativeResponse(message);
                continue;
            }

            // Positive replies to other services in the same batch are ignored.
            if (udsReq != UdsServiceRequest.readSnapShotDTCs) {
                continue;
            }
            LOG.debug("parseSnapShotMessageReceived Module {} calling parseSnapShotdata ",
                    Formatters.hex4uc(retDTCInput.getModuleAddr()));
            // During the vehicle-identification process the record is collected as info, and it is
            // not parsed against the requested DTC.
            if (VirtualNetwork.getInstance().isVehicleIdProcess()) {
                serviceProcessorImpl.getServiceProcessorHelper().collectSnapshotdataInfo(moduleAddr, message, protocol);
            } else {
                serviceProcessorImpl.getServiceProcessorHelper().parseJVDTCSnapShotdata(moduleAddr,
                        message, retDTCInput, protocol);
            }
            // Stops after the first parsed record, so later messages in this batch, and their
            // senders, are not examined.
            break;
        }
    }

    /**
     * Request snapshot data for a list of DTCs.
     *
     * @param requestData: list containing parameter data for each DTC.
     * @throws VehicleCommsException
     */
    public void requestDTCSnapshotsData(final List<DTCSnapShotInput> requestData) throws VehicleCommsException {

        long start = System.currentTimeMillis();

        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        HashSet<VehicleNetwork> lstConnectProto = new HashSet<VehicleNetwork>();
        // Same flow as requestJVDTCSnapshotsData, except that each callable issues two requests
        // for its DTC.
        for (final DTCSnapShotInput req : requestData) {

            VehicleNetwork protocol = req.getVehicleNetworkProtocol();
            if (!lstConnectProto.contains(protocol)) {
                lstConnectProto.add(protocol);
                serviceProcessorImpl.getCommObj(protocol).connect(protocol);
            }

            if (serviceProcessorImpl.getTestResult().containsKey("DSP_SNAPSHOT")) {
                ((DSPTestResult) serviceProcessorImpl.getTestResult().get("DSP_SNAPSHOT"))
                        .removeDTCs(req.getModuleAddr(), req.getVehicleNetworkProtocol());
            }

            Callable<Void> asyncCall = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    // Resets the shared flag before the lock is taken, then asks for the first
                    // record and then the last; only the second call's result is returned.
                    isOBDFreezeFrame = false;
                    requestSnapShotData(req, false);
                    return requestSnapShotData(req, true);
                }
            };

            callables.add(asyncCall);

        }

        try {
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        } finally {
            LOG.info("Total time taken to retrieve snapshots: {}", (System.currentTimeMillis() - start));
        }

    }

    /**
     * Sends one request for either the first or the last record of a DTC, chosen by bLastSnapShot
     * and the isOBDFreezeFrame field. It then runs the same pending-response polling as
     * requestAllSnapshotEvents.
     */
    private Void requestSnapShotData(DTCSnapShotInput retDTCInput, boolean bLastSnapShot) throws VehicleCommsException {

        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();
        BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
        if (baseModule != null) {
            Module module = new Module(baseModule.getAddress(), baseModule.getName());
            VirtualNetworkHelper.setModule(module);
        }
        synchronized (syncSnapShot) {
            if (Thread.currentThread().isInterrupted()) {
                LOG.debug("Thread is not alive");
                return null;
            }
            LOG.debug("requestSnapShotData Module {}", Formatters.hex4uc(moduleAddr));
            this.serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);
            List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
            byte snapshotOrFF = 0x00;
            // Record number selects the first or last snapshot / freeze frame
            if (isOBDFreezeFrame) {
                // Freeze frame: 0x00 for the first record, 0xF0 for the last.
                snapshotOrFF = (byte) (bLastSnapShot ? 0xF0 : 0x00);
            } else {
                // Snapshot: 0x10 for the first record, 0x11 for the last; the JV path uses 0xFF
                // instead of either.
                snapshotOrFF = (byte) (bLastSnapShot ? 0x11 : 0x10);
            }
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
            vehicleMessages.add(new VehicleMessage(protocol,
                    new byte[]{
                            nodeAddress[0],
                            nodeAddress[1],
                            nodeAddress[2],
                            nodeAddress[3],
                            (byte) 0x19,
                            (byte) 0x04,
                            (byte) retDTCInput.getDTCNum1(),
                            (byte) retDTCInput.getDTCNum2(),
                            (byte) retDTCInput.getFailureType(),
                            snapshotOrFF
                    }));
            try {
                this.serviceProcessorImpl.getCommObj(protocol).writeMessages(vehicleMessages, 500);
                boolean bPendingResponse = false;
                int bPendingResRetryCount = 0;
                while (true) {
                    List<VehicleMessage> messages = this.serviceProcessorImpl
                            .flushIncomingMessages(protocol, 100, 100, 600);
                    if (bPendingResponse && (messages.isEmpty())
                            && bPendingResRetryCount < 5) {
                        this.serviceProcessorImpl.delay(100);
                        bPendingResRetryCount++;
                        continue;
                    } else {
                        // Unlike requestAllSnapshotEvents, parsing goes to the helper's
                        // parseSnapShotMessageReceived and passes the processor's
                        // respondedModuleNodes field directly.
                        this.serviceProcessorImpl.getServiceProcessorHelper().parseSnapShotMessageReceived(serviceProcessorImpl.respondedModuleNodes,
                                messages, retDTCInput, protocol);
                        // NRC 120 (0x78): response pending, keep waiting for the actual answer
                        if (this.serviceProcessorImpl.getServiceProcessorHelper().getLastNRC() != null
                                && this.serviceProcessorImpl.getServiceProcessorHelper().getLastNRC().getCode() == BaseServiceProcessor.PENDING_CODE) {
                            this.serviceProcessorImpl.getServiceProcessorHelper().setLastNRC(null);
                            bPendingResponse = true;
                            bPendingResRetryCount = 0;
                            continue;
                        }
                        break;
                    }
                }
            } catch (VehicleCommsException e) {
                LOG.error("requestSnapShotData ", e);
                throw e;
            }
        }

        return null;
    }

    /**
     * Request freeze frame data for a list of DTCs.
     *
     * @param requestData: list containing parameter data for each DTC.
     * @throws VehicleCommsException
     */
    public void requestOBDFreezeFrameData(final List<DTCSnapShotInput> requestData)
            throws VehicleCommsException {

        // Same connect and dispatch steps as the snapshot requests, but elapsed time is not
        // logged.
        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        HashSet<VehicleNetwork> lstConnectProto = new HashSet<VehicleNetwork>();
        for (final DTCSnapShotInput req : requestData) {

            VehicleNetwork protocol = req.getVehicleNetworkProtocol();
            if (!lstConnectProto.contains(protocol)) {
                lstConnectProto.add(protocol);
                serviceProcessorImpl.getCommObj(protocol).connect(protocol);
            }

            // Freeze-frame results are kept under their own key, so snapshot results stored under
            // DSP_SNAPSHOT are left as they are.
            if (serviceProcessorImpl.getTestResult().containsKey("DSP_FREEZEFRAME")) {
                ((DSPTestResult) serviceProcessorImpl.getTestResult().get("DSP_FREEZEFRAME"))
                        .removeDTCs(req.getModuleAddr(), req.getVehicleNetworkProtocol());
            }

            Callable<Void> asyncCall = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    // Makes requestSnapShotData choose the freeze-frame record numbers 0x00 and
                    // 0xF0 for both requests of this DTC.
                    isOBDFreezeFrame = true;
                    requestSnapShotData(req, false);
                    return requestSnapShotData(req, true);
                }
            };

            callables.add(asyncCall);

        }

        try {
            serviceProcessorImpl.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            serviceProcessorImpl.logAndTranslateCommsExceptions(e);
        } finally {
            // Resets the flag after the batch, even when it failed, so a later reading from
            // getIsOBDFreezeFrame gives false.
            isOBDFreezeFrame = false;
        }

    }

    /**
     * Reports the current value of the shared flag: true only while a freeze-frame batch is
     * running, or after a snapshot callable has set it back to false.
     */
    public boolean getIsOBDFreezeFrame() {
        return isOBDFreezeFrame;
    }
}
