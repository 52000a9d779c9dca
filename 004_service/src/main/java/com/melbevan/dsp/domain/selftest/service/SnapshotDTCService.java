/*
 * Reads DTC snapshot records from vehicle modules with UDS service 0x19 sub-function 0x04 and
 * hands the replies to the shared RetrieveDTCService helper. requestDTCSnapshotsData connects each
 * distinct network once, clears the stored snapshot DTCs of every requested module, and submits
 * one task per input through executeAsync. Each task holds a shared lock while it enables the
 * module filter, writes the request and polls for replies. parseSnapShotMessageReceived reports a
 * response-pending NRC back to that loop through the helper's last-NRC field, which tells the loop
 * to keep waiting.
 */
package com.melbevan.dsp.domain.selftest.service;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotDTCService {
    
    private static final Logger LOG = LoggerFactory.getLogger(SnapshotDTCService.class);

    private RetrieveDTCService dtcsService;
    /**
     * Lock that makes the tasks of this instance run their filter, write and flush steps one after
     * another rather than overlapping.
     */
    private Object syncSnapShot = new Object();

    public SnapshotDTCService() {
        dtcsService = RetrieveDTCService.getSingleton(null);
    }

    //Read DTC Snapshot - Snapshot record request for Failure Type/DTC
    public void requestDTCSnapshotsData(final List<DTCSnapShotInput> requestData) throws VehicleCommsException {
        long start = System.currentTimeMillis();
        final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        // Records networks already connected, so many inputs on the same network cause only one
        // connect call; this relies on VehicleNetwork equality.
        HashSet<VehicleNetwork> lstConnectProto = new HashSet<VehicleNetwork>();
        for (final DTCSnapShotInput req : requestData) {
            VehicleNetwork protocol = req.getVehicleNetworkProtocol();
            if (!lstConnectProto.contains(protocol)) {
                lstConnectProto.add(protocol);
                dtcsService.getCommObj(protocol).connect(protocol);
            }

            //Clear previously stored snapshot DTCs of the module before the async calls start
            if (dtcsService.getTestResult().containsKey("DSP_SNAPSHOT")) {
                ((DSPTestResult) dtcsService.getTestResult().get("DSP_SNAPSHOT")).removeDTCs(req.getModuleAddr());
            }

            // Each task captures its own input, so every request runs with its module address and
            // DTC bytes.
            Callable <Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return requestAllSnapshotEvents(req);
                }
            };
            callables.add(asyncCall);
        }
        try {
            // A failure inside any task arrives here wrapped in an ExecutionException and is
            // passed to the service for logging and translation.
            dtcsService.executeAsync(callables);
        } catch (final InterruptedException | ExecutionException e) {
            dtcsService.logAndTranslateCommsExceptions(e);
        } finally {
            // Elapsed milliseconds are logged in finally, so the time is recorded even when
            // retrieval fails.
            LOG.info("Total time taken to retrieve snapshots: {}", System.currentTimeMillis() - start);
        }
    }

    private Void requestAllSnapshotEvents(final DTCSnapShotInput retDTCInput) throws VehicleCommsException {
        final VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        final int moduleAddr = retDTCInput.getModuleAddr();

        // The helper's current module is set only when the address is known on the virtual
        // network; unknown addresses skip this step.
        BaseModule baseModule = VirtualNetwork.getInstance().getModule(moduleAddr);
        if (null != baseModule) {
            Module module = new Module(baseModule.getAddress(), baseModule.getName());
            VirtualNetworkHelper.setModule(module);
        }

        synchronized (syncSnapShot) {
            // A task interrupted while it waited for the lock returns without sending anything.
            if (Thread.currentThread().isInterrupted()) {
                LOG.debug("Thread is not alive");
                return null;
            }
            boolean bPendingResponse;
            LOG.debug("requestSnapShotData Module {}", Formatters.hex4uc(moduleAddr));
            dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);
            bPendingResponse = false;
            int bPendingResRetryCount = 0;
            final List<VehicleMessage> messageList = new ArrayList<VehicleMessage>();
            // The address is written as four big-endian bytes ahead of the UDS payload, so 0x0726
            // becomes 00 00 07 26.
            final byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
            // 0x19 0x04: read DTC snapshot record by DTC number
            messageList.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], (byte) 0x19,
                    (byte) 0x04,
                    (byte) retDTCInput.getDTCNum1(), (byte) retDTCInput.getDTCNum2(),
                    (byte) retDTCInput.getFailureType(), (byte) 0xFF }));
            try {
                dtcsService.getCommObj(protocol).writeMessages(messageList, 500);
                List<VehicleMessage> recvMessages;
                while (true) {
                    recvMessages = dtcsService.flushIncomingMessages(protocol, 100, 100, 600);
                    // An empty read retries only after a 0x78 has been seen, up to five times with
                    // a delay of 100 between tries. On the first pass an empty list goes straight
                    // to parsing, sets no NRC, and the task ends.
                    if (bPendingResponse && recvMessages.isEmpty()) {
                        if (bPendingResRetryCount < 5) {
                            dtcsService.delay(100);
                            bPendingResRetryCount++;
                            continue;
                        }
                    }
                    // Parsing stores a 0x78 NRC in the helper when a module asks for more time,
                    // and the check below reads it.
                    parseSnapShotMessageReceived(dtcsService.getRespondedModuleNodes(), recvMessages, retDTCInput);
                    // 0x78: response pending, keep waiting for the actual response
                    if(dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null &&
                            dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 0x78){
                        // The stored NRC is cleared so a stale 0x78 does not keep the loop going.
                        // The retry count restarts for the new wait.
                        dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
                        bPendingResponse = true;
                        bPendingResRetryCount=0;
                    } else {
                        return null;
                    }
                }
            } catch (final VehicleCommsException e) {
                LOG.error("requestSnapShotData ", e);
                // The exception is logged and rethrown so the task fails and executeAsync reports
                // it.
                throw e;
            }
        }
    }

    public void parseSnapShotMessageReceived(final Set<Integer> respondedModuleNodes, final List<VehicleMessage> recvMessages,
            final DTCSnapShotInput retDTCInput) {

        LOG.debug("parseSnapShotMessageReceived Module {}", Formatters.hex4uc(retDTCInput.getModuleAddr()));
        for (final VehicleMessage message : recvMessages) {
            // Messages of four bytes or fewer hold only the address prefix and carry no UDS reply,
            // so they are skipped.
            if (message.getData().length > 4) {
                final int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);

                // Every reply with a payload marks its module as responded, negative replies
                // included.
                respondedModuleNodes.add(moduleAddr);
                final UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    LOG.debug("Module {} responded with NRC {}", Formatters.hex4uc(moduleAddr), message.getNegativeResponseCode());
                    // A 0x78 is stored rather than handled, so the polling loop keeps waiting
                    // instead of treating it as a failure.
                    if (message.getNegativeResponseCode().getCode() == 0x78) {
                        dtcsService.getRetrieveDTCServiceHelper().setLastNRC(message.getNegativeResponseCode());
                    } else {
                        dtcsService.getRetrieveDTCServiceHelper().handleNegativeResponse(message);
                    }
                } else if (udsReq == UdsServiceRequest.readSnapShotDTCs) {
                    LOG.debug("parseSnapShotMessageReceived Module {} calling parseSnapShotdata ", Formatters.hex4uc(retDTCInput.getModuleAddr()));
                    // In the vehicle ID process the raw snapshot is collected; otherwise it is
                    // parsed against the requested DTC input.
                    if (VirtualNetwork.getInstance().isVehicleIdProcess()) {
                        dtcsService.getRetrieveDTCServiceHelper().collectSnapshotdataInfo(moduleAddr, message);
                    } else {
                        dtcsService.getRetrieveDTCServiceHelper().parseJVDTCSnapShotdata(moduleAddr, message, retDTCInput);
                    }
                    // Parsing stops at the first positive snapshot reply, so later messages in the
                    // list are ignored.
                    break;
                }
            }
        }
    }
}
