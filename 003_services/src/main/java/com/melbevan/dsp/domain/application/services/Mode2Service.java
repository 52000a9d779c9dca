/*
 * Reads stored trouble codes and freeze-frame values from vehicle modules by sending requests that
 * start with byte 0x02 to each network's functional address, and picks PID 00 and PID 1D data out
 * of the answers. readMode2DTC groups the inputs by network and hands each group to
 * executeMode2DTC. That method connects once per network, then asks each module for one frame at a
 * time through mode2ReadDtc until the helper signals the end or the expected DTC count is reached.
 * mode2FreezeFrameData walks the PID support ranges 32 PIDs at a time and requests each listed PID
 * for one frame. Parsing and result bookkeeping sit in ServiceProcessorHelper and the shared
 * ServiceProcessorImpl singleton, and mode2TestStarted is recorded on frame 0 and read back
 * through getMode2Started.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.services.Mode2DTCInput;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mode2Service {
    private static final Logger LOG = LoggerFactory.getLogger(Mode2Service.class);

    private ServiceProcessorImpl serviceProcessorImpl;
    private final ServiceProcessorHelper serviceProcessorHelper;

    /**
     * Each module is asked for frames 0 to 19, and the frame number goes out as a single byte.
     */
    private static final int IMAX_FRAME_NUM = 20;
    /**
     * Starts true and is overwritten only when frame 0 is read, with whether the module answered;
     * later frames leave it as it is.
     */
    private boolean mode2TestStarted = true;

    public static final String PID_00 = "PID_00";
    public static final String PID_1D_ECU_RES = "PID_1D_NumofECUsRES";
    public static final String PID_1D = "PID_1D";
    /**
     * Instance-wide map passed to parseMode2DIDFromMessageReceived on every PID request; no method
     * here puts values into it directly.
     */
    private Map<String, Integer> fuelTrimDatabyteBpidData = new HashMap<String, Integer>();

    public Mode2Service(ServiceProcessorHelper serviceProcessorHelper) {
        this.serviceProcessorImpl = ServiceProcessorImpl.getSingleton(null);
        this.serviceProcessorHelper = serviceProcessorHelper;
    }

    /**
     * Splits the inputs by network so that each network is connected once. Networks are visited in
     * HashSet order, which is unspecified, while inputs within a network keep their list order. An
     * exception from one network stops the networks not yet visited.
     */
    public void readMode2DTC(List<Mode2DTCInput> requestData) throws VehicleCommsException {
        HashSet<VehicleNetwork> lstProtocol = new HashSet<VehicleNetwork>();
        for(Mode2DTCInput req: requestData) {
            lstProtocol.add(req.getVehicleNetworkProtocol());
        }

        for(VehicleNetwork vn: lstProtocol) {
            List<Mode2DTCInput> reqData = new ArrayList<Mode2DTCInput>();
            for(Mode2DTCInput req: requestData) {
                if(req.getVehicleNetworkProtocol() == vn) {
                    reqData.add(req);
                }
            }
            if(!reqData.isEmpty()) {
                executeMode2DTC(reqData, vn);
            }
        }
    }

    /**
     * All inputs share one connection. For each module the message filter is set and the helper's
     * list of already processed DTCs is cleared, so each module starts with an empty list.
     */
    private void executeMode2DTC(List<Mode2DTCInput> requestData, VehicleNetwork vn) throws VehicleCommsException {

        VehicleComms commObj = serviceProcessorImpl.getCommObj(vn);
        commObj.connect(vn);

        for (Mode2DTCInput req : requestData) {
            VehicleNetwork protocol = req.getVehicleNetworkProtocol();
            int moduleAddr = req.getModuleAddr();

            serviceProcessorImpl.moduleMsgFilterEnabled(protocol, moduleAddr);

            serviceProcessorHelper.resetAlreadyProcessedMode2DTCList();

            // A fresh flag for each module; mode2ReadDtc or the helper sets it to end that
            // module's frame loop.
            AtomicBoolean bMode2DataDone = new AtomicBoolean(false);

            for (int icurFrameNo = 0; icurFrameNo < IMAX_FRAME_NUM; icurFrameNo++) {
                try {

                    mode2ReadDtc(req, icurFrameNo, bMode2DataDone);
                    // Stops early once the DSP_MODE2 result counts as many DTCs for this module
                    // and network as its continuous DTC list holds, e.g. three codes listed and
                    // three counted; the check is skipped while no DSP_MODE2 result exists.
                    if (serviceProcessorImpl.getTestResult().containsKey("DSP_MODE2") && ((DSPTestResult) serviceProcessorImpl.getTestResult().get("DSP_MODE2")).checkDTCCountMatched(moduleAddr,protocol,req.getContDTCList().size())) {
                        LOG.debug("Received all DTCs which are there in continous DTC list for module :: {} So skipping the rest of mode 2 frame requests" ,moduleAddr);
                        break;
                    }
                    if (bMode2DataDone.get()) {
                        LOG.debug("Freeze Frame ended.");
                        break;
                    }

                } catch (VehicleCommsException e) {
                    LOG.error(e.getMessage(), e);
                    // Disconnects before rethrowing, so a failed frame ends the whole run with
                    // comms closed.
                    serviceProcessorImpl.disconnectComms();
                    throw e;
                }
            }

        }

    }

    /**
     * Sends one request for frame iCurFrameNum to the network's functional address, waits through
     * delay(50), collects the answers and has the helper parse them against the responded-module
     * set.
     */
    private void mode2ReadDtc(Mode2DTCInput retDTCInput, int iCurFrameNum, AtomicBoolean bMode2DataDone) throws VehicleCommsException {

        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();

        List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
        // The functional address is written big-endian into four bytes, e.g. 0x00001234 becomes 00
        // 00 12 34, and these prefix the payload.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol)).array();
        vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], (byte) 0x02, (byte)0x02 , (byte) iCurFrameNum }));

        try {
            VehicleComms commObj = serviceProcessorImpl.getCommObj(protocol);
            commObj.writeMessages(vehicleMessages, 500);

            serviceProcessorImpl.delay(50);
            List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);

            // A false return from the helper marks the end of the frames; the helper also receives
            // the flag and may set it itself.
            if(!serviceProcessorHelper.parseMode2MessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), messages, retDTCInput,iCurFrameNum,bMode2DataDone)){
                bMode2DataDone.set(true);
            }

            mode2TestStarted = ((iCurFrameNum == 0) ? serviceProcessorImpl.isModuleResponded(retDTCInput.getModuleAddr(),retDTCInput.getVehicleNetworkProtocol(), false):mode2TestStarted);

        } catch (VehicleCommsException e) {
            LOG.error("Mode2ReadDtc ", e);
            throw e;
        }

    }

    /**
     * Reads one freeze frame by walking PID support ranges. It requests PID nextPid (0x00, 0x20,
     * 0x40, ...), decodes the listed indexes from the answer, and requests each index except the
     * next range start. It carries on only while the list ends with that next range start. For
     * example, indexes {0x04, 0x0C, 0x20} from the first request read 0x04 and 0x0C, then the next
     * pass asks for 0x20.
     */
    public void mode2FreezeFrameData(Mode2DTCInput retDTCInput, int iCurFrameNum, DiagnosticTroubleCode dtc) throws VehicleCommsException {

        VehicleNetwork protocol = retDTCInput.getVehicleNetworkProtocol();

        Map <String, Integer> fuelTrimDataBpidData = new HashMap<String, Integer>();
        List<VehicleMessage> vehicleMessages = new ArrayList<VehicleMessage>();
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(serviceProcessorImpl.getFunctionalNodeAddress(protocol)).array();

        int nextPid = 0;
        try {

            VehComms: do {
                vehicleMessages.clear();
                vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], (byte) 0x02, (byte) nextPid, (byte) iCurFrameNum}));
                VehicleComms vehComms = serviceProcessorImpl.getCommObj(protocol);

                vehComms.writeMessages(vehicleMessages, 500);
                serviceProcessorImpl.delay(50);
                List<VehicleMessage> messages = serviceProcessorImpl.flushIncomingMessages(protocol, 100, 100, 600);

                ByteCollection retIndexByte = serviceProcessorHelper.parseMode2IndexMessageReceived(serviceProcessorImpl.getRespondedModuleNodes(), messages, retDTCInput);
                // Every range answer is also scanned for PID 00 and 1D data, which is handed to
                // ServiceProcessorImpl on each pass.
                getFuelSystemPIDsBdata(retDTCInput.getModuleAddr(), messages, fuelTrimDataBpidData);

                List<Integer> indexes = serviceProcessorHelper.decodeByteCollection(retIndexByte, nextPid);
                nextPid += 32;

                for (Integer index : indexes) {
                    // The next range start is skipped here because the next loop pass requests it.
                    if (nextPid != index) {
                        vehicleMessages.clear();
                        vehicleMessages.add(new VehicleMessage(protocol, new byte[] { nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], (byte) 0x02, (byte) index.intValue(),(byte) iCurFrameNum}));
                        vehComms.writeMessages(vehicleMessages, 500);

                        // check response for DiagnosticTroubleCode object
                        List<VehicleMessage> messages2 = serviceProcessorImpl.flushIncomingMessages(protocol);
                        serviceProcessorHelper.parseMode2DIDFromMessageReceived(iCurFrameNum,messages2, retDTCInput, dtc,fuelTrimDatabyteBpidData);
                    }
                }

                // Ends when no index was listed, when the last index is not the next range start,
                // or after the 0xE0 range, once nextPid reaches 0x100.
                if (indexes.isEmpty() || nextPid != indexes.get(indexes.size() - 1) || nextPid > 0xFF) {
                    break VehComms;
                }

            } while (true);

        } catch (VehicleCommsException e) {
            LOG.error("Mode2ReadDtc ", e);
            throw e;
        }

    }

    /**
     * Looks only at answers longer than four bytes that carry readMode2: byte 5 names the PID, and
     * the bytes from 7 on are its value. PID 00 is kept only from the requested module and read as
     * a big-endian int from the first four value bytes. PID 1D values from every module are ORed
     * together and counted. The map is passed to ServiceProcessorImpl even when nothing was found.
     */
    public void getFuelSystemPIDsBdata(int inputModuleAddr, List<VehicleMessage> messages, Map <String, Integer> fuelTrimDatabyteBpidData) {

        BigInteger B1PIDsData = BigInteger.ZERO;
        B1PIDsData = B1PIDsData.shiftLeft(1);
        int iNumECUsRespondedtoPid1D = 0;

        for (VehicleMessage message : messages) {
            int moduleAddr;
            if(message.getData().length > 4){
                if (message.getNetworkProtocol() == VehicleNetwork.DOIP) {
                    moduleAddr = message.getMessageId();
                } else {
                    // Non-DoIP answers arrive on an ID 0x08 above the module address, e.g. 0x7E8
                    // maps to 0x7E0; DoIP IDs are used as they are.
                    moduleAddr = message.getMessageId()-0x08;
                }

                UdsServiceRequest udsReq = message.getServiceRequest();
                if(message.getNegativeResponseCode() != NegativeResponseCode.success){
                    // Negative answers are handed to the helper but are still checked for
                    // readMode2 below.
                    serviceProcessorHelper.handleNegativeResponse(message);
                }
                if(udsReq == UdsServiceRequest.readMode2){
                    byte[] codeBytesDid = Arrays.copyOfRange(message.getData(), 5, 6);
                    final String rawValDid = ServiceProcessorHelper.byteArrayToHexString(codeBytesDid);

                    byte[] snapData;
                    snapData = Arrays.copyOfRange(message.getData(), 7, message.getData().length);

                    if(rawValDid.equals("00") && (moduleAddr == inputModuleAddr)) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(snapData);
                        int value = byteBuffer.getInt();

                        fuelTrimDatabyteBpidData.put(PID_00, value);
                    }
                    else if(rawValDid.equals("1D")){
                        // Read as an unsigned magnitude. An empty value array reads as zero.
                        BigInteger data = new BigInteger(1, snapData);
                        B1PIDsData = B1PIDsData.or(data);
                        iNumECUsRespondedtoPid1D += 1;
                    }
                }
            }
        }
        if(iNumECUsRespondedtoPid1D > 0) {
            // intValue keeps the low 32 bits; e.g. ECUs answering 0x03 and 0x0C give 0x0F with a
            // count of 2. Nothing is stored when no ECU answered PID 1D.
            fuelTrimDatabyteBpidData.put(PID_1D, B1PIDsData.intValue());
            fuelTrimDatabyteBpidData.put(PID_1D_ECU_RES, iNumECUsRespondedtoPid1D);
        }
        serviceProcessorImpl.setFuelTrimDatabyteBpidData(fuelTrimDatabyteBpidData);

    }

    //variable use to maintain test started or not, set only start and read DTC mode only
    public boolean getMode2Started() {
        return mode2TestStarted;
    }

}
