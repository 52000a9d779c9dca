/*
 * Runs diagnostic routines on vehicle modules and collects their results. For on-demand DTC
 * reading, readOnDemandDTC groups requests by network and connects. For each module it then starts
 * tester-present and a session change, sends the DTC-setting messages, starts the routine and
 * polls until the start is accepted. It then requests the results and parses DTC records from the
 * reply into the shared RetrieveDTCService. readGenericRoutine uses the same grouping but only
 * starts each routine, with optional data bytes, and reports per request whether a matching reply
 * arrived, recording negative replies in a list. Retry counters, the in-progress flag, the last
 * on-demand request and the user-retry flag are instance fields that each request resets or
 * overwrites, and stopRoutine reads them to stop the running routine.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GdsModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.services.GenericNegResponse;
import com.melbevan.dsp.domain.vehicle.services.GenericRoutineInput;
import com.melbevan.dsp.domain.vehicle.services.OnDemandDTCInput;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.otx.log.utils.Formatters;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutineDTCService {

    private static final Logger LOG = LoggerFactory.getLogger(RoutineDTCService.class);

    /**
     * NRC codes compared with getLastNRC().getCode(). A busy reply leads to a delayed resend of
     * the same request, while a conditions reply on a non-GDS module leads to the checks in
     * handleConditionNotCorrect.
     */
    private static final int BUSY_RESPONSE = 0x21;
    private static final int CONDITION_NOT_CORRECT = 0x22;
    /**
     * Subcodes left in nConditionNotCorrectErrCode by handleConditionNotCorrect and put into the
     * exception text; 0 means the checks passed.
     */
    private static final int CONDT_ERR_KEY_POS = 1;
    private static final int CONDT_ERR_PCM_ISSUE = 2;
    private static final int CONDT_ERR_VSS = 3;
    private static final int CONDT_ERR_VBAT = 4;

    /**
     * Attempt counter for the start-polling loops, reset to 0 by each request. Non-GDS loops stop
     * once it reaches 3, while GDS loops zero it on every pass and are bounded by time instead.
     */
    private int nRoutineStartCount = 0;
    private int nConditionNotCorrectErrCode = 0;

    /**
     * Shared helper that owns the comms objects, message filters, NRC tracking and collected DTCs;
     * every send and receive here goes through it.
     */
    private final RetrieveDTCService dtcsService;
    /**
     * True from just before a start request is sent until the request ends, fails or stopRoutine
     * runs. checkTesterPresentExceptionAndWrite writes only while it is true, and the polling
     * loops exit once it turns false.
     */
    private boolean routineInProgress = false;
    /**
     * Last request passed to onDemandReadDtc; stopRoutine takes its network, module address and
     * routine number from here. It is not cleared when the request ends.
     */
    private OnDemandDTCInput onDemandDTCInput = null;
    /**
     * Set when a conditions failure happens before the third attempt. While it is set, the error
     * handlers skip disconnecting so the condition can be corrected and the request retried on the
     * same connection. The execute* handlers reset it after each failure.
     */
    private boolean bRetryUserActionRequired = false;
    /**
     * Negative replies recorded by verifyGenericRoutineStartReqIsPositive; entries accumulate
     * across calls until clearGenericNegResponse runs.
     */
    private final List<GenericNegResponse> genericRoutErr = new ArrayList<>();

    /**
     * Takes the RetrieveDTCService singleton, passing null to getSingleton.
     */
    public RoutineDTCService() {
        dtcsService = RetrieveDTCService.getSingleton(null);
    }

    /**
     * Groups requests by network and runs each group through executeOnDemandDTC. Networks are
     * visited in HashSet order, and requests within a network keep their list order. An empty list
     * does nothing. The first failing request throws out, so later requests and networks are not
     * run. Example: requests [A m1, B m2, A m3] on networks A and B give the groups A [m1, m3] and
     * B [m2].
     */
    public void readOnDemandDTC(List<OnDemandDTCInput> requestData) throws VehicleCommsException {

        HashSet<VehicleNetwork> lstProtocol = new HashSet<>();

        for (OnDemandDTCInput req : requestData) {
            if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
                lstProtocol.add(req.getVehicleNetworkProtocol());
            }
        }

        // Requests are matched to the network with ==, not equals.
        for (VehicleNetwork vn : lstProtocol) {
            List<OnDemandDTCInput> reqData = new ArrayList<OnDemandDTCInput>();

            for (OnDemandDTCInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }

            if (!reqData.isEmpty()) {
                executeOnDemandDTC(reqData, vn);
            }
        }
    }

    /**
     * Same grouping as readOnDemandDTC, merging each network's results into one map keyed by
     * request; when two requests are equal keys, the later result replaces the earlier one. An
     * exception from any group discards all results gathered so far.
     */
    public HashMap<GenericRoutineInput,Boolean> readGenericRoutine(List<GenericRoutineInput> requestData) throws VehicleCommsException {
        HashSet<VehicleNetwork> lstProtocol = new HashSet<>();
        HashMap<GenericRoutineInput,Boolean> routineData = new HashMap<>();
        for (GenericRoutineInput req : requestData) {
            if (!lstProtocol.contains(req.getVehicleNetworkProtocol())) {
                lstProtocol.add(req.getVehicleNetworkProtocol());
            }
        }

        for (VehicleNetwork vn : lstProtocol) {
            List<GenericRoutineInput> reqData = new ArrayList<>();
            for (GenericRoutineInput req : requestData) {
                if (req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }
            if (!reqData.isEmpty()) {
                routineData.putAll(executeGenericRoutine(reqData, vn));
            }
        }
        return routineData;
    }

    /**
     * Connects once for the network, then runs the requests in order. On a comms failure it stops
     * all tester-present messages and disconnects, unless a user retry is pending. Either way it
     * clears the flag and rethrows, ending the batch.
     */
    private void executeOnDemandDTC(List<OnDemandDTCInput> requestData, VehicleNetwork vn) throws VehicleCommsException {
        dtcsService.getCommObj(vn).connect(vn);

        for (OnDemandDTCInput req : requestData) {
            try {
                onDemandReadDtc(req);
            } catch (VehicleCommsException e) {
                LOG.error(e.getMessage(), e);
                if (!bRetryUserActionRequired) {
                    DspTesterPresent.getInstance(dtcsService.getCommObj(vn)).stopAllTesterPresent();
                    dtcsService.disconnectComms();
                }
                bRetryUserActionRequired = false;
                throw e;
            }
            finally {
                // Cleared after every request, whether it succeeded or failed, so stopRoutine does
                // nothing between requests.
                routineInProgress = false;
            }
        }
    }

    /**
     * Like executeOnDemandDTC, but returns a start-accepted flag per request. On failure it
     * disconnects unless a user retry is pending; tester-present is stopped by the handler in
     * sendGenericRoutineStartAndRequestRoutine, not here.
     */
    private HashMap<GenericRoutineInput,Boolean> executeGenericRoutine(List<GenericRoutineInput> reqData, VehicleNetwork vn) throws VehicleCommsException {
        dtcsService.getCommObj(vn).connect(vn);
        HashMap<GenericRoutineInput,Boolean> resRoutineData = new HashMap<>();

        for (GenericRoutineInput req : reqData) {
            try {
                boolean status = readRoutineValue(req);
                resRoutineData.put(req,status);
            } catch (VehicleCommsException e) {
                LOG.error(e.getMessage(), e);
                if (!bRetryUserActionRequired) {
                    dtcsService.disconnectComms();
                }
                bRetryUserActionRequired = false;
                throw e;
            }
            finally {
                routineInProgress = false;
            }
        }
        return resRoutineData;
    }

    /**
     * The order of steps matters. Counters are reset and the request is stored for stopRoutine,
     * then the module's message filter is set. After that the session is opened, the DTC-setting
     * messages are sent, and finally the routine is started and its results read; a throw at any
     * step aborts the rest.
     */
    private void onDemandReadDtc(OnDemandDTCInput retDTCInput) throws VehicleCommsException {
        nRoutineStartCount = 0;
        nConditionNotCorrectErrCode = 0;
        onDemandDTCInput = retDTCInput;
        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        int moduleAddr = retDTCInput.getModuleAddr();
        // isGDS is the negation of isGGDSModule. It selects the single-byte routine format and the
        // time-bounded retries throughout.
        boolean isGDS = !retDTCInput.isGGDSModule();
        dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);

        List<VehicleMessage> vehicleMessages = new ArrayList<>();
        // Four-byte big-endian module address placed before each request: 0x726 gives 00 00 07 26.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

        startFuncTesterPresentAndFuncSessionChangeMsg(moduleAddr, isGDS, protocol);

        sendDTCsettingsAndControlDTCMessage(protocol, vehicleMessages, nodeAddress, isGDS);

        sendRoutineStartAndRequestRoutine(retDTCInput);
    }

    /**
     * Resets the counters and sets the filter, then starts the generic routine. Unlike
     * onDemandReadDtc it opens no session, sends no DTC-setting messages and leaves
     * onDemandDTCInput unchanged.
     */
    private boolean readRoutineValue(GenericRoutineInput req) throws VehicleCommsException {
        nRoutineStartCount = 0;
        nConditionNotCorrectErrCode = 0;
        VehicleNetwork protocol = req.getVehicleNetworkProtocol();
        int moduleAddr = req.getModuleAddr();

        dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);

        return sendGenericRoutineStartAndRequestRoutine(req);
    }

    /**
     * Starts the routine with 11000 ms of retries. If the start is accepted and the routine is
     * still running, it waits the request's delay, then polls for results for
     * getRoutineTimeOutSecond() seconds. On a failure with no pending user retry, it stops
     * tester-present, disconnects and clears routineInProgress before rethrowing. Called directly,
     * it does not reset the retry counters.
     */
    public void sendRoutineStartAndRequestRoutine(OnDemandDTCInput retDTCInput) throws VehicleCommsException {

        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();
        try {
            int moduleAddr = retDTCInput.getModuleAddr();
            boolean isGDS = !retDTCInput.isGGDSModule();
            int routineNum = retDTCInput.getRoutineNumber();
            dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);

            if (verifyRoutineStartReqIsPositive(isGDS, protocol, moduleAddr, 11000, routineNum)) {
                // routineInProgress can be false here if stopRoutine ran while the start was being
                // confirmed; results are then not requested.
                if (routineInProgress) {
                    dtcsService.delay(retDTCInput.getDelayBeforeRequestResultsMs());
                    // The seconds are converted to ms because executeWithRetryOnBusyHandling adds
                    // the value straight to currentTimeMillis.
                    executeWithRetryOnBusyHandling(isGDS, protocol, moduleAddr, retDTCInput.getRoutineTimeOutSecond() * 1000, routineNum);
                }
            }
        } catch (VehicleCommsException e) {
            LOG.error("sendRoutineStartAndRequestRoutine ", e);
            if (!bRetryUserActionRequired) {
                DspTesterPresent.getInstance(dtcsService.getCommObj(protocol)).stopAllTesterPresent();
                dtcsService.disconnectComms();
                routineInProgress = false;
            }
            throw e;
        }
    }

    /**
     * Starts a generic routine with its data bytes and returns whether a matching positive reply
     * arrived. NRC replies do not throw; they are recorded in genericRoutErr and the result is
     * false. Only comms exceptions reach the handler, which stops tester-present and disconnects
     * unless a user retry is pending.
     */
    public boolean sendGenericRoutineStartAndRequestRoutine(GenericRoutineInput req) throws VehicleCommsException {
        VehicleNetwork protocol = req.getVehicleNetworkProtocol();
        try {
            int moduleAddr = req.getModuleAddr();
            boolean isGDS = !req.isGGDSModule();
            int routineNum = req.getRoutineNumber();
            // Pending timeout converted to ms; it bounds how long 0x78 replies keep the non-GDS
            // loop polling.
            int pendingTimeMs = req.getPendingTimeOutSecond() * 1000;
            List<Integer> routineData = req.getRoutineData();
            dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);
            return verifyGenericRoutineStartReqIsPositive(isGDS, protocol, moduleAddr, 11000, routineNum,routineData,pendingTimeMs);

        } catch (VehicleCommsException e) {
            LOG.error("sendRoutineStartAndRequestRoutine ", e);
            if (!bRetryUserActionRequired) {
                DspTesterPresent.getInstance(dtcsService.getCommObj(protocol)).stopAllTesterPresent();
                dtcsService.disconnectComms();
            }
            throw e;
        }
    }

    /**
     * Makes up to three attempts. In each, the target module's own message is written, its reply
     * is checked, and a failed attempt waits 2 s before the next. vehicleMessages is a scratch
     * list, cleared after every write.
     */
    private void sendDTCsettingsAndControlDTCMessage(VehicleNetwork protocol, List<VehicleMessage> vehicleMessages,
            byte[] nodeAddress, boolean isGDS) throws VehicleCommsException {
        int nCtrlDTCSetCount = 0;
        do {
            // The operands of || are evaluated left to right, so the functional broadcast in
            // dtcSettingFuncMsg is sent even for GDS. For non-GDS, a false result skips this
            // attempt after a 2 s wait.
            if (dtcSettingFuncMsg(isGDS) || isGDS) {
                dtcsService.delay(100);
                VehicleComms commObj = dtcsService.getCommObj(protocol);
                // Every responding GDS module, not only the target, gets tester-present and its
                // own DTC-setting message before the target's message is sent.
                List<BaseModule> lstRespondModules = VirtualNetwork.getInstance().getRespondingModules();
                for (BaseModule resMod : lstRespondModules) {
                    if (resMod instanceof GdsModule) {
                        DspTesterPresent.getInstance(commObj).
                        startTesterPresent(resMod.getAddress(), resMod.getNetworkProtocol(), 2);
                        byte[] gdsNodeAddress = ByteBuffer.allocate(4).putInt(resMod.getAddress()).array();
                        vehicleMessages.add(new VehicleMessage(resMod.getNetworkProtocol(), new byte[] { gdsNodeAddress[0],
                                                                                                        gdsNodeAddress[1],
                                                                                                        gdsNodeAddress[2],
                                                                                                        gdsNodeAddress[3],
                                                                                                        (byte)0x85, 2}));
                        commObj.writeMessages(vehicleMessages, 500);
                        vehicleMessages.clear();
                    }
                }

                vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                        nodeAddress[2], nodeAddress[3], (byte)0x85, 1 }));
                commObj.writeMessages(vehicleMessages, 500);
                vehicleMessages.clear();
                List<VehicleMessage> messagesReq = dtcsService.flushIncomingMessages(protocol,
                                                                 100,
                                                                 100, 600);

                // GDS always stops after the first attempt. Otherwise a non-empty reply with no
                // negative response ends the loop. An empty or negative reply logs and clears the
                // NRC, waits 2 s and counts the attempt.
                if (isGDS || (!messagesReq.isEmpty() && !dtcsService.getRetrieveDTCServiceHelper().checkNegativeResponse(messagesReq, 0))) {
                    break;
                }
                if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null) {
                    LOG.info("Control DTC settings NRC:{} ",
                        Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode()));
                    dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
                }
                dtcsService.delay(2000);
                nCtrlDTCSetCount++;
            } else {
                dtcsService.delay(2000);
                nCtrlDTCSetCount++;
            }
        } while ((nCtrlDTCSetCount < 3));

        // The count equals 3 only after three failed attempts, because a successful attempt breaks
        // out with a lower count. The failure is only logged, and the caller goes on to start the
        // routine.
        if (nCtrlDTCSetCount == 3) {
            LOG.info("Failed to set Control DTC Setting service while test module {}", Formatters.hex4uc(dtcsService.getIntegerValueFromHexaByte(nodeAddress)));
        }
    }

    /**
     * Stops the routine of the last on-demand request, and does nothing unless a routine is in
     * progress and a request has been stored. The stop message goes only to a responding module
     * whose address matches; if none matches, nothing is sent. The format is chosen by whether
     * that module is a GdsModule, not by the stored request's flag.
     */
    public Void stopRoutine() throws VehicleCommsException {
        if (!routineInProgress || onDemandDTCInput == null) {
            return null;
        }
        // Cleared before sending so that the polling loops, which test it on each pass, stop and
        // later writes through checkTesterPresentExceptionAndWrite are skipped. The stop message
        // here is written directly.
        routineInProgress = false;

        VehicleNetwork protocol = onDemandDTCInput.getVehicleNetworkProtocol();

        VehicleComms commObj = dtcsService.getCommObj(protocol);
        int moduleAddr = onDemandDTCInput.getModuleAddr();
        int routineNum = onDemandDTCInput.getRoutineNumber();
        int r1;
        int r2;

        dtcsService.moduleMsgFilterEnabled(protocol, moduleAddr);
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        List<BaseModule> lstRespondModules = VirtualNetwork.getInstance().getRespondingModules();
        try {
            List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
            for (BaseModule resMod : lstRespondModules) {
                if (resMod.getAddress() == moduleAddr) {
                    if (resMod instanceof GdsModule) {
                        // Only the first two hex digits are kept: 0x2A gives r1 0x2A, while 0x1A3
                        // formats as "1A3" and gives r1 0x1A.
                        String strRoutNum = String.format("%02X", routineNum);
                        r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
                        vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                                nodeAddress[2], nodeAddress[3], 0x32, (byte) r1, 0}));
                    } else {
                        // Splits the number into two bytes taken from its first four hex digits:
                        // 0x0203 gives r1 0x02 and r2 0x03, while 0x12345 formats as "12345" and
                        // gives 0x12 and 0x34.
                        String strRoutNum = String.format("%04X", routineNum);
                        r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
                        r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));

                        vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                                nodeAddress[2], nodeAddress[3], 0x31, 0x2, (byte) r1, (byte) r2 }));
                    }

                    commObj.writeMessages(vehicleMessagesReq, 500);
                    vehicleMessagesReq.clear();

                    // The reply is read and discarded without being checked.
                    dtcsService.flushIncomingMessages(protocol, 100, 100, 600);
                }
            }
        } catch (VehicleCommsException e) {
            // On failure it disconnects comms but does not stop tester-present.
            LOG.error("stopRoutine ", e);
            dtcsService.disconnectComms();
            throw e;
        }
        LOG.info("Stop routine called!");
        return null;
    }

    /**
     * Sends the start request, then polls until the module accepts it (true), an NRC or a missing
     * reply throws, or the retries run out (false after flushing). retryTimeoutSec is added to the
     * clock in ms, so the 11000 passed in gives an 11 s window, which bounds only GDS modules.
     * Non-GDS modules are bounded by three attempts and by 6 s of pending replies. The loop also
     * ends once routineInProgress turns false.
     */
    private boolean verifyRoutineStartReqIsPositive(boolean bGDS, VehicleNetwork protocol, int moduleAddr, int retryTimeoutSec, int routineNum) throws VehicleCommsException {

        long exitTimeMs = System.currentTimeMillis() + retryTimeoutSec;
        long pendingTimeMs = System.currentTimeMillis() + 6000L;

        // Must be set before sending, because checkTesterPresentExceptionAndWrite writes nothing
        // while it is false.
        routineInProgress = true;
        sendRoutineStartMessage(bGDS, protocol, moduleAddr, routineNum);
        do {
            // For GDS the counter is zeroed on every pass, so only the time window and
            // routineInProgress can end the loop.
            if (bGDS) {
                nRoutineStartCount = 0;
            }

            // Cleared before each poll so that the NRC checked below comes only from this batch of
            // messages.
            dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
            List<VehicleMessage> messagesReq = dtcsService.flushIncomingMessages(protocol,
                                                             100,
                                                             100, 600);
            if (isOnDemandRespondPositive(dtcsService.getRespondedModuleNodes(), messagesReq, moduleAddr)) {
                return true;
            }
            if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null && dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != NegativeResponseCode.success) {

                // An 0x78 reply leads to polling again without resending. For non-GDS, continue
                // jumps to the loop condition with the counter unchanged, so polling repeats until
                // another reply arrives or the 6 s limit throws. For GDS the counter is set to 3
                // but zeroed again on the next pass, so GDS keeps polling within its 11 s window.
                if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 0x78) {
                    dtcsService.delay(100);
                    if (bGDS) {
                        nRoutineStartCount = 3;
                    } else {
                        if (System.currentTimeMillis() > pendingTimeMs) {
                            LOG.debug("pending message time out occurred");
                            throw new VehicleCommsException(String.format("DSP Negative Exception: NRC:%s", Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode())));
                        }
                        LOG.debug("retry the pending message");
                        continue;
                    }
                } else if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == BUSY_RESPONSE) {
                    nRoutineStartCount++;
                    if (bGDS || nRoutineStartCount < 3) {
                        dtcsService.delay((bGDS) ? 700 : 2000);
                        sendRoutineStartMessage(bGDS, protocol, moduleAddr, routineNum);
                    }
                } else if (bGDS || dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() != CONDITION_NOT_CORRECT) {
                    throw new VehicleCommsException(String.format("DSP Negative Exception: NRC:%s", Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode())));
                } else {
                    // Non-GDS conditions NRC. If the vehicle checks fail, the attempt is counted
                    // and an exception with the subcode is thrown; on a first or second attempt
                    // bRetryUserActionRequired is also set so the handlers keep the connection. If
                    // the checks pass, the start is resent after 2 s unless this was the third
                    // attempt.
                    if (!handleConditionNotCorrect()) {
                        nRoutineStartCount++;
                        bRetryUserActionRequired = (nRoutineStartCount < 3);
                        throw new VehicleCommsException(String.format("DSP Negative Exception: NRC:%s SubCode:%d",
                                                       Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode()),
                                                       nConditionNotCorrectErrCode));
                    }
                    nRoutineStartCount++;
                    if (nRoutineStartCount < 3) {
                        dtcsService.delay(2000);
                        sendRoutineStartMessage(false, protocol, moduleAddr, routineNum);
                    }
                }
            } else {
                // A poll with no NRC and no positive reply from the target counts as no response
                // and throws. If stopRoutine has already cleared the flag, the loop simply ends
                // instead.
                if (routineInProgress) {
                    throw new VehicleCommsException("DSP No Response Exception");
                }
            }
        } while (((bGDS && System.currentTimeMillis() <= exitTimeMs) || (!bGDS && (nRoutineStartCount < 3))) && routineInProgress);

        LOG.info("Failed to start routine while testing module {} negative response code was {}",
                  Formatters.hex4uc(moduleAddr), dtcsService.getRetrieveDTCServiceHelper().getLastNRC() == null ? null
                      : Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode()));

        dtcsService.flushIncomingMessages(protocol);
        return false;
    }

    /**
     * Generic version of the start poll: returns true on a sub-node read reply from the module and
     * false otherwise, throwing only comms exceptions. retryTimeoutSec is again a ms window
     * (11000) used only for GDS, and pendingTimeMs limits how long non-GDS keeps polling after an
     * 0x78 reply. The start request is sent once and never resent.
     */
    private boolean verifyGenericRoutineStartReqIsPositive(boolean bGDS, VehicleNetwork protocol, int moduleAddr, int retryTimeoutSec,
            int routineNum, List<Integer> routineData, int pendingTimeMs) throws VehicleCommsException {

        long exitTimeMs = System.currentTimeMillis() + retryTimeoutSec;
        long pendingTimeoutMs = System.currentTimeMillis() + pendingTimeMs;
        routineInProgress = true;
        // Turns true at the first 0x78 reply. From then on, an empty poll keeps the non-GDS loop
        // going until the pending deadline instead of ending it.
        boolean isNegativeResponseOnGenericRoutine = false;

        sendGenericRoutineStartMessage(bGDS, protocol, moduleAddr, routineNum, routineData);
        do {
            if (bGDS) {
                nRoutineStartCount = 0;
            }

            dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
            List<VehicleMessage> messagesReq = dtcsService.flushIncomingMessages(protocol, 100,
                                                            100, 600);
            if (isGenericRoutineRespond(dtcsService.getRespondedModuleNodes(), messagesReq, moduleAddr)) {
                return true;
            }
            if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC()!=null && dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != NegativeResponseCode.success) {
                if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 0x78) {
                    isNegativeResponseOnGenericRoutine = true;
                    dtcsService.delay(100);
                    // Past the deadline, or on GDS, the counter is set to 3 and the reply falls
                    // through to be recorded as an error. Before the deadline, polling just
                    // repeats.
                    if (bGDS || System.currentTimeMillis() > pendingTimeoutMs) {
                        nRoutineStartCount = 3;
                    }
                    else {
                        LOG.debug("retry the pending message");
                        continue;
                    }
                }
                // Each non-success NRC seen is added to genericRoutErr, including 0x78 once its
                // deadline has passed. Other NRCs leave the counter unchanged, so a module that
                // repeats one NRC adds an entry on every poll until an empty poll ends the loop.
                GenericNegResponse negres = new GenericNegResponse();
                negres.setModuleaddr(moduleAddr);
                negres.setRoutinedata(routineData);
                negres.setErrcode(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode());
                genericRoutErr.add(negres);
            } else if (!isNegativeResponseOnGenericRoutine || System.currentTimeMillis() > pendingTimeoutMs ) {
                nRoutineStartCount = 3;
            }

        } while (((bGDS && System.currentTimeMillis() <= exitTimeMs) || (!bGDS && (nRoutineStartCount < 3))) && routineInProgress);

        dtcsService.flushIncomingMessages(protocol);
        return false;
    }

    /**
     * Returns the internal list itself, so the caller sees later additions, and
     * clearGenericNegResponse empties what the caller holds.
     */
    public List<GenericNegResponse> getGenericNegResponse(){
        return  genericRoutErr;
    }

    public void clearGenericNegResponse(){
        genericRoutErr.clear();
    }

    /**
     * Builds and writes the start request. GDS uses one routine byte followed by a zero byte;
     * other modules use two routine bytes split from four hex digits, as in stopRoutine. The 180
     * ms pause follows every call, even when checkTesterPresentExceptionAndWrite skips the write.
     */
    private void sendRoutineStartMessage(boolean bGDS, VehicleNetwork protocol, int moduleAddr, int routineNum) throws VehicleCommsException {

        int r1;
        int r2 = 0;
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

        if (bGDS) {
            String strRoutNum = String.format("%02X", routineNum);
            r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
        }
        else {
            String strRoutNum = String.format("%04X", routineNum);
            r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
            r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
        }

        List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
        if (bGDS) {
            vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                    nodeAddress[2], nodeAddress[3], 0x31, (byte) r1, 0}));
        }
        else {
            vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                    nodeAddress[2], nodeAddress[3], 0x31, 0x1, (byte) r1, (byte) r2 }));
        }

        checkTesterPresentExceptionAndWrite(protocol, vehicleMessagesReq);
        dtcsService.delay(180);
    }

    /**
     * Same as sendRoutineStartMessage, except that for non-GDS modules one byte per routineData
     * value is appended; GDS modules ignore routineData.
     */
    private void sendGenericRoutineStartMessage(boolean bGDS, VehicleNetwork protocol, int moduleAddr,int routineNum,
            List<Integer> routineData) throws VehicleCommsException {

        int r1;
        int r2 = 0;
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();

        if (bGDS) {
            String strRoutNum = String.format("%02X", routineNum);
            r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
        }
        else {
            String strRoutNum = String.format("%04X", routineNum);
            r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
            r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
        }

        List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
        if (bGDS) {
            vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                    nodeAddress[2], nodeAddress[3], 0x31, (byte) r1, 0}));
        }
        else {
            byte[] b1 = new byte[] { nodeAddress[0], nodeAddress[1],
                    nodeAddress[2], nodeAddress[3], 0x31, 0x1, (byte) r1, (byte) r2 };
            if(!routineData.isEmpty()){
                vehicleMessagesReq.add(new VehicleMessage(protocol,appendRoutineBytes(b1, routineData)));
            }
            else{
                vehicleMessagesReq.add(new VehicleMessage(protocol, b1));
            }
        }

        checkTesterPresentExceptionAndWrite(protocol, vehicleMessagesReq);
        dtcsService.delay(180);
    }

    /**
     * Returns a new array holding b1 followed by one byte per value, taken from the third and
     * fourth hex digits of its %04X form. For 0 to 0xFFFF that is the low byte: 0x1234 gives 0x34
     * and 5 gives 0x05. Above that it is not: 0x12345 formats as "12345" and gives 0x34. An empty
     * list returns a copy of b1.
     */
    public byte[] appendRoutineBytes(byte[] b1, List<Integer> routineData) {
        int i = b1.length;
        int k;
        byte[] b2 = new byte[b1.length + routineData.size()];
        String strRoutNum;
        for (Integer aRoutineData : routineData) {
            strRoutNum = String.format("%04X", aRoutineData);
            k = Integer.decode("0x" + strRoutNum.substring(2, 4));
            b2[i] = (byte) k;
            i++;
        }
        System.arraycopy(b1, 0, b2, 0, b1.length);
        return b2;
    }

    /**
     * Sends the result request and polls until a positive reply is parsed into DTCs (return), an
     * NRC or a missing reply throws, or the window ends. retryTimeoutSec is in ms here too. Busy
     * replies resend after 700 ms, and 0x78 replies poll again, throwing for non-GDS after 6 s.
     * When the window passes or routineInProgress turns false, non-GDS throws a timeout while GDS
     * returns without results.
     */
    private void executeWithRetryOnBusyHandling(boolean bGDS, VehicleNetwork protocol, int moduleAddr, int retryTimeoutSec, int routineNum) throws VehicleCommsException {

        long exitTimeMs = System.currentTimeMillis() + retryTimeoutSec;
        long pendingTimeMs = System.currentTimeMillis() + 6000L;

        sendRoutineMessage(bGDS, protocol, moduleAddr, routineNum);
        do {
            dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
            List<VehicleMessage> messagesReq = dtcsService.flushIncomingMessages(protocol,
                                                             100,
                                                             100, 600);
            // The same messages are then parsed for DTCs; the positive check only confirms that
            // the target module answered with a result service.
            if (isOnDemandRespondPositive(dtcsService.getRespondedModuleNodes(), messagesReq, moduleAddr)) {
                parseOnDemandMessageReceived(dtcsService.getRespondedModuleNodes(), bGDS, messagesReq, protocol);
                return;
            }

            if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null && dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != NegativeResponseCode.success) {
                if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 0x78) {
                    dtcsService.delay(100);
                    if (!bGDS && System.currentTimeMillis() > pendingTimeMs) {
                        LOG.debug("pending message time out occurred");
                        throw new VehicleCommsException(String.format("DSP Negative Exception: Result NRC:%s", Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode())));
                    }
                    LOG.debug("retry the pending message");
                    continue;
                } else if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() != BUSY_RESPONSE) {
                    throw new VehicleCommsException(String.format("DSP Negative Exception: Result NRC:%s", Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode())));
                } else {
                    dtcsService.delay(700);
                    sendRoutineMessage(bGDS, protocol, moduleAddr, routineNum);
                }
            } else {
               // A poll with no NRC and no target reply throws at once, so the window is only
               // reached through repeated 0x78 or busy replies.
               if (routineInProgress) {
                   throw new VehicleCommsException("DSP No Response Exception");
               }
            }
        } while (System.currentTimeMillis() <= exitTimeMs && routineInProgress);

        dtcsService.flushIncomingMessages(protocol);
        if (!bGDS) {
            throw new VehicleCommsException("DSP Routine Time out");
        }
    }

    /**
     * Builds the result request: a 6-byte GDS form with one routine byte, or a four-hex-digit
     * split into two routine bytes for other modules, written through
     * checkTesterPresentExceptionAndWrite.
     */
    private void sendRoutineMessage(boolean bGDS, VehicleNetwork protocol, int moduleAddr, int routineNum) throws VehicleCommsException {

        int r1;
        int r2 = 0;
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(moduleAddr).array();
        if (bGDS) {
            String strRoutNum = String.format("%02X", routineNum);
            r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
        }
        else {
            String strRoutNum = String.format("%04X", routineNum);
            r1 = Integer.decode("0x" + strRoutNum.substring(0, 2));
            r2 = Integer.decode("0x" + strRoutNum.substring(2, 4));
        }

        List<VehicleMessage> vehicleMessagesReq = new ArrayList<>();
        if (bGDS) {
            vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                    nodeAddress[2], nodeAddress[3], 0x33, (byte) r1 }));
        }
        else {
            vehicleMessagesReq.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1],
                    nodeAddress[2], nodeAddress[3], 0x31, 0x3, (byte) r1, (byte) r2 }));
        }
        checkTesterPresentExceptionAndWrite(protocol, vehicleMessagesReq);

        dtcsService.delay(180);
    }

    /**
     * Starts tester-present on the functional address of every network, not just the target's,
     * waits 100 ms, then asks dtcsService for a session change with retries, passing the negation
     * of bGDSModule as the second argument. A false result throws, which aborts the on-demand read
     * before any DTC-setting messages are sent.
     */
    private void startFuncTesterPresentAndFuncSessionChangeMsg(int moduleAddr, boolean bGDSModule,
            VehicleNetwork onDemandModprotocol) throws VehicleCommsException {
        List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance().getNetworkProtocols();

        for (VehicleNetwork protocol : networkProtocols) {
            DspTesterPresent.getInstance(dtcsService.getCommObj(protocol))
                .startTesterPresent(dtcsService.getFunctionalNodeAddress(protocol), protocol, 2);
        }

        dtcsService.delay(100);

        if (!dtcsService.sessionChangeFuncWithRetryOption(true, !bGDSModule, moduleAddr, onDemandModprotocol)) {
            throw new VehicleCommsException("DSP Failed to Extend Session");
        }
    }

    /**
     * Broadcasts the functional DTC-setting message on every network. For non-GDS modules each
     * network's reply is checked, and a negative reply logs and clears the NRC and returns false
     * at once, skipping later networks. A comms exception on one network is logged and the loop
     * goes on without returning false. Otherwise the result is true, including when there are no
     * networks.
     */
    private boolean dtcSettingFuncMsg(boolean bGDSModule) {
        List<VehicleNetwork> networkProtocols = VirtualNetwork.getInstance().getNetworkProtocols();
        List<VehicleMessage> vehicleMessages = new ArrayList<>();

        for (VehicleNetwork protocol : networkProtocols) {
            try {
                byte[] nodeAddress7DF = ByteBuffer.allocate(4)
                    .putInt(dtcsService.getFunctionalNodeAddress(protocol)).array();
                vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress7DF[0],
                                                                             nodeAddress7DF[1],
                                                                             nodeAddress7DF[2],
                                                                             nodeAddress7DF[3],
                                                                             (byte)0x85, (byte)0x82 }));
                dtcsService.getCommObj(protocol).writeMessages(vehicleMessages, 500);
                if (!bGDSModule) {
                    List<VehicleMessage> messagesReq =
                        dtcsService.flushIncomingMessages(protocol,
                            100,
                            100, 600);

                    if (dtcsService.getRetrieveDTCServiceHelper().checkNegativeResponse(messagesReq, 0)) {
                        if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC() != null) {
                            LOG.info("DTC settings NRC:{} ",
                                Formatters.hex4uc(dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode()));
                            dtcsService.getRetrieveDTCServiceHelper().setLastNRC(null);
                        }

                        return false;
                    }
                }
            } catch (VehicleCommsException ex) {
                LOG.error("dtcSettingFuncMsg ", ex);
            }

            // Runs after the catch as well, so a failed write does not leave its message in the
            // list for the next network.
            vehicleMessages.clear();
        }

        return true;
    }

    /**
     * Writes only when a tester-present object exists and a routine is in progress; otherwise the
     * request is dropped without error. If tester-present has stored an exception, that exception
     * is thrown instead of writing.
     */
    private void checkTesterPresentExceptionAndWrite(VehicleNetwork protocol, List<VehicleMessage> vehicleMessagesReq)
            throws VehicleCommsException {
        if (DspTesterPresent.getTesterPresentObject() != null && routineInProgress) {
            if (DspTesterPresent.getTesterPresentObject().getException() != null) {
                throw DspTesterPresent.getTesterPresentObject().getException();
            } else {
                dtcsService.getCommObj(protocol).writeMessages(vehicleMessagesReq, 500);
            }
        }
    }

    /**
     * Checks three values read through readPIDvalue with 0x07E0 on HS to decide whether a
     * conditions NRC can be retried, and leaves the reason in nConditionNotCorrectErrCode. Returns
     * true only when the second value is below 1 and the third parses as a number strictly between
     * 11.5 and 15.5. Text that does not parse makes Double.parseDouble throw
     * NumberFormatException.
     */
    private boolean handleConditionNotCorrect() throws VehicleCommsException {

        int rawVal = 0;
        nConditionNotCorrectErrCode = CONDT_ERR_KEY_POS;
        dtcsService.readPIDvalue(0x07E0, VehicleNetwork.HS, 0xA45F);
        if (!dtcsService.getReadPIDData().isEmpty()) {
            rawVal = dtcsService.getIntegerValueFromHexaByte(((DSPReadPIDData) dtcsService.getReadPIDData().get(0)).getRawByte());
        }

        // Tests bits 31 to 24 other than bit 30. If none is set, including when no data came back
        // and rawVal stays 0, the result is false with the key-position subcode. Example:
        // 0x40000000 gives false, while 0x01000000 goes on to the next check.
        if ((rawVal & 0xBF000000) != 0) {
            nConditionNotCorrectErrCode = CONDT_ERR_VSS;
            String strVal = dtcsService.readPIDvalue(0x07E0, VehicleNetwork.HS, 0xF40D);
            rawVal = 0;
            if (!dtcsService.getReadPIDData().isEmpty()) {
                rawVal = dtcsService.getIntegerValueFromHexaByte(((DSPReadPIDData) dtcsService.getReadPIDData().get(0)).getRawByte());
            }

            // A value below 1, also when the read returned no data, leads to the third read. A
            // reading of 12.6 passes, while 11.5 and 15.5 fail because the bounds are strict.
            if (rawVal < 1) {
                nConditionNotCorrectErrCode = CONDT_ERR_VBAT;
                strVal = dtcsService.readPIDvalue(0x07E0, VehicleNetwork.HS, 0xF442);
                if (strVal != null) {
                    double battVolt = Double.parseDouble(strVal);
                    if (battVolt > 11.5 && battVolt < 15.5) {
                        nConditionNotCorrectErrCode = 0; // Condt Err Pass
                        return true;
                    }
                }
            }

            // strVal holds the text of the latest read. Null marks a PCM issue; otherwise the VSS
            // subcode stays when the second value was at least 1, and the VBAT subcode stays when
            // the third value was out of range.
            if (strVal == null) {
                nConditionNotCorrectErrCode = CONDT_ERR_PCM_ISSUE;
            }
        }

        return false;
    }

    /**
     * Attempt count left by the latest start poll; GDS polls zero it on every pass.
     */
    public int getRoutineStartCount() {
        return nRoutineStartCount;
    }

    /**
     * Handles every message longer than 4 bytes, meaning it has data after the address, from any
     * module, not only the target. Each responder is added to respondedModuleNodes, NRC replies go
     * to handleNegativeResponse, and on-demand or sub-node read replies are parsed for DTCs.
     */
    private void parseOnDemandMessageReceived(Set<Integer> respondedModuleNodes, boolean bGDS, List<VehicleMessage> messages, VehicleNetwork protocol) {
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int moduleAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                respondedModuleNodes.add(moduleAddr);
                UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                    dtcsService.getRetrieveDTCServiceHelper().handleNegativeResponse(message);
                    LOG.debug("Module {} responded with NRC {}", Formatters.hex4uc(moduleAddr),
                        message.getNegativeResponseCode());
                } else if (udsReq == UdsServiceRequest.readOnDemandDTCGds || udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
                    parseOnDemandDTCCodes(bGDS, moduleAddr, message);
                }
            }
        }
    }

    /**
     * After the header (6 bytes for GDS, 8 otherwise) comes one status byte, then DTC records of 2
     * bytes for GDS or 3 otherwise. The count rounds down, so a trailing partial record is
     * dropped. Non-GDS example with 15 bytes: the status is at 8 and (15 - 8 - 1) / 3 = 2 DTCs sit
     * at 9 and 12. GDS with 13 bytes: (13 - 6 - 1) / 2 = 3 DTCs at 7, 9 and 11. A message shorter
     * than the header makes copyOfRange throw.
     */
    private void parseOnDemandDTCCodes(boolean bGDS, int moduleAddr, VehicleMessage message) {
        int incByte;
        int numOfDTCs;
        int ignoreBytes = ((bGDS) ? 6 : 8);
        final int nRoutineInfoSize=1;
        byte[] codeBytesStatus = Arrays.copyOfRange(message.getData(), ignoreBytes, ignoreBytes + nRoutineInfoSize);

        String rawValStatus = RetrieveDTCServiceHelper.byteArrayToHexString(codeBytesStatus);
        // Only the second hex digit is read, in radix 10: status 0x03 gives 3, 0x13 also gives 3,
        // and a low digit from A to F gives -1.
        if (rawValStatus.length() == 2) {
            int routineStat = Character.digit(rawValStatus.charAt(1), 10);
            dtcsService.setRoutineStatus(routineStat);
            LOG.debug("Routine Status {} ", routineStat);
        }
        incByte = (bGDS) ? 2 : 3;
        numOfDTCs = (message.getData().length - ignoreBytes - nRoutineInfoSize) / incByte;
        for (int i = 0; i < numOfDTCs; i++) {
            int nStartPos = ignoreBytes + nRoutineInfoSize + (incByte * i);
            byte[] codeBytes = Arrays.copyOfRange(message.getData(), nStartPos, nStartPos + incByte);

            final DiagnosticTroubleCode dtc = new DiagnosticTroubleCode(true, moduleAddr, codeBytes, DTCType.ON_DEMAND);
            LOG.debug("DTC: {}", dtc.getCodeAsString());
            dtcsService.addDTCs("DSP_ONDEMAND", moduleAddr, dtc);
        }
    }

    /**
     * Scans for the first decisive reply from moduleAddr, skipping messages of 4 bytes or fewer
     * and replies from other modules. A positive on-demand or sub-node read reply sets lastNRC to
     * success and returns true. A negative reply with a real NRC sets lastNRC, goes to
     * handleNegativeResponse and ends the scan. 0x78 is recorded but scanning continues, so a
     * later reply in the batch can replace it. A negative reply whose code is success is recorded
     * as serviceNotSupported, which the callers handle as an NRC.
     */
    public boolean isOnDemandRespondPositive(Set<Integer> respondedModuleNodes, List<VehicleMessage> messages, int moduleAddr) {
        boolean bRespond = false;
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int mAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                if (mAddr != moduleAddr) {
                    continue;
                }

                respondedModuleNodes.add(moduleAddr);

                final UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.isNegativeResponse()) {
                    if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                        LOG.debug("Module {} - service [{}] responded with NRC {}", Formatters.hex4uc(moduleAddr),
                            udsReq, message.getNegativeResponseCode());
                        dtcsService.getRetrieveDTCServiceHelper().setLastNRC(message.getNegativeResponseCode());
                        if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 0x78) {
                            continue;
                        }

                        dtcsService.getRetrieveDTCServiceHelper().handleNegativeResponse(message);
                    } else {
                        dtcsService.getRetrieveDTCServiceHelper().setLastNRC(NegativeResponseCode.serviceNotSupported);
                    }
                } else if (udsReq == UdsServiceRequest.readOnDemandDTCGds || udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
                    dtcsService.getRetrieveDTCServiceHelper().setLastNRC(NegativeResponseCode.success);
                    bRespond = true;
                } else {
                    continue;
                }

                // A recorded NRC other than 0x78, or a positive reply, ends the scan; other
                // services from the module are skipped by continue.
                break;
            }
        }

        return bRespond;
    }

    /**
     * Same scan as isOnDemandRespondPositive, except that only a readDataByIdentifierSubNode reply
     * counts as positive.
     */
    public boolean isGenericRoutineRespond(Set<Integer> respondedModuleNodes, List<VehicleMessage> messages, int moduleAddr) {
        boolean bRespond = false;
        for (VehicleMessage message : messages) {
            if (message.getData().length > 4) {
                int mAddr = VirtualNetwork.getInstance().getResponseModuleAddr(message);
                if (mAddr != moduleAddr) {
                    continue;
                }

                respondedModuleNodes.add(moduleAddr);

                final UdsServiceRequest udsReq = message.getServiceRequest();
                if (message.isNegativeResponse()) {
                    if (message.getNegativeResponseCode() != NegativeResponseCode.success) {
                        LOG.debug("Module {} - service [{}] responded with NRC {}", Formatters.hex4uc(moduleAddr),
                            udsReq, message.getNegativeResponseCode());
                        dtcsService.getRetrieveDTCServiceHelper().setLastNRC(message.getNegativeResponseCode());
                        if (dtcsService.getRetrieveDTCServiceHelper().getLastNRC().getCode() == 0x78) {
                            continue;
                        }

                        dtcsService.getRetrieveDTCServiceHelper().handleNegativeResponse(message);
                    } else {
                        dtcsService.getRetrieveDTCServiceHelper().setLastNRC(NegativeResponseCode.serviceNotSupported);
                    }
                } else if (udsReq == UdsServiceRequest.readDataByIdentifierSubNode) {
                    dtcsService.getRetrieveDTCServiceHelper().setLastNRC(NegativeResponseCode.success);
                    bRespond = true;
                } else {
                    continue;
                }

                break;
            }
        }
        return bRespond;
    }

}
