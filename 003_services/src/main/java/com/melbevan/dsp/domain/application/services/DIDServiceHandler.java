/*
 * Sends UDS service 0x22 (read by identifier) and 0x2E (write by identifier) requests to vehicle
 * modules, building one Callable per module or per network and handing the list to the shared
 * service processor's executeAsync. Physical reads target one module address, while functional
 * reads target the network's functional address; the VW variant uses a fixed 29-bit address and
 * sends twice. Responses are collected with flushIncomingMessages and parsed by
 * ServiceProcessorHelper into the processor's shared collections, which readRealTimeCurrent clears
 * and then merges. Writes record failed DID addresses in errorPidData. Physical reads and writes
 * serialize on the per-instance syncSnapShot, and functional reads serialize on the static
 * syncMsgFilter.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.ReadPIDInput;
import com.melbevan.dsp.domain.vehicle.services.WriteMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.WritePIDInput;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.services.vehicle.model.Module;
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
 * Service Handler for Diagnostics (Service 22)
 *
 *
 */
public class DIDServiceHandler{
    private static final Logger LOG = LoggerFactory.getLogger(DIDServiceHandler.class);
    /**
     * Processor singleton taken in the constructor; it supplies the comms objects, message
     * filters, async executor, responded-node set and the read-result collections that every
     * method here shares.
     */
    private ServiceProcessorImpl dtcService;
    private final ServiceProcessorHelper serviceProcessorHelper;

    /** The sync snap shot. */
    private final Object syncSnapShot = new Object();
    /**
     * Static, so functional reads from every handler instance serialize on it. It is a different
     * lock from syncSnapShot, so a functional read can run at the same time as a physical read or
     * write.
     */
    private static Object syncMsgFilter = new Object();
    //PID addresses whose write failed during the last write operation
    private List<Integer> errorPidData;

    public DIDServiceHandler(ServiceProcessorHelper serviceProcessorHelper) {
        dtcService = ServiceProcessorImpl.getSingleton(null);
        this.serviceProcessorHelper = serviceProcessorHelper;
    }


    /**
     * Chooses the task builder from request.isFunctional(), then runs all tasks through
     * executeAsync. Interrupted or failed execution goes to logAndTranslateCommsExceptions instead
     * of propagating from here; an empty request just submits an empty list.
     */
    public void executeReadPIDByIdentifier(ReadMultiplePIDsInput request) throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<>();

        try {

            if (request.isFunctional()) {
                addCallablesForFunctional(request, callables);
            } else {
                addCallablesForPhysicalReadPid(request, callables);
            }

            dtcService.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            dtcService.logAndTranslateCommsExceptions(e);
        }

    }

    /**
     * Builds one task per ReadPIDInput; each anonymous Callable captures its own loop variable, so
     * tasks do not share inputs.
     */
    private void addCallablesForPhysicalReadPid(ReadMultiplePIDsInput request, List<Callable<Void>> callables) {
        for (ReadPIDInput readPidInput : request.getAllModuleData()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return physicalReadPID(readPidInput);
                }
            };
            callables.add(asyncCall);
        }
    }

    /**
     * Builds one task per network key in getFuncRetrieveInput. The manufacturer check runs inside
     * call(), so it is evaluated when the task executes, not when the list is built.
     */
    private void addCallablesForFunctional(ReadMultiplePIDsInput request, List<Callable<Void>> callables) {
        for (Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec : request.getFuncRetrieveInput().entrySet()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (dtcService.getVehicleManufacturerName() == VehicleManufacturer.VW)
                        return funcReadPIDForVW(protocolSpec, request);
                    else
                        return funcReadPID(protocolSpec, request);
                }
            };
            callables.add(asyncCall);
        }
    }

    /**
     * method to read PID in response to Service $22
     */
    private Void physicalReadPID(ReadPIDInput readPidInput) throws VehicleCommsException {

        // Packs the module address as 4 big-endian bytes that lead the request frame, e.g. 0x7E0
        // becomes 00 00 07 E0.
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(readPidInput.getModuleAddr()).array();
        VehicleNetwork protocol = readPidInput.getVehicleNetworkProtocol();
        // If VirtualNetwork has no module at this address, nothing is sent and the task returns
        // null without any log.
        BaseModule baseModule = VirtualNetwork.getInstance().getModule(readPidInput.getModuleAddr());
        if (baseModule != null) {
            Module module = new Module(baseModule.getAddress(), baseModule.getName());
            VirtualNetworkHelper.setModule(module);

            // Held across connect, send, flush and parse, so another physical read or write on
            // this instance cannot send on the shared comms object until this response has been
            // collected.
            synchronized (syncSnapShot) {
                // New per-request set of negative responders; it is only passed to the parser and
                // is dropped when the method returns.
                Set<Map.Entry<Integer, VehicleNetwork>> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());

                VehicleComms vehComms = dtcService.getCommObj(protocol);
                vehComms.connect(protocol);
                int nPIDAddr = readPidInput.getPIDAddress();
                // Keeps only the low 16 bits of the DID, big-endian: 0xF190 gives F1 90, and any
                // higher bits are lost by the short cast.
                byte[] pidAddrByte = ByteBuffer.allocate(2).putShort((short) nPIDAddr).array();
                // The filter for the target module is enabled before the request is written.
                dtcService.moduleMsgFilterEnabled(protocol, readPidInput.getModuleAddr());
                List<VehicleMessage> vehicleMessages = new ArrayList<>();
                // Frame is 4 address bytes, service 0x22, DID high, DID low, e.g. 00 00 07 E0 22
                // F1 90.
                vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x22, pidAddrByte[0], pidAddrByte[1]}));
                try {
                    vehComms.writeMessages(vehicleMessages, 500);
                    // Functional reads pass 200 as the first flush argument where this passes 100;
                    // the other two arguments are the same.
                    List<VehicleMessage> messages = dtcService.flushIncomingMessages(protocol, 100, 100, 600);
                    // The spec's string form is handed to the parser when present, and null
                    // otherwise.
                    if (readPidInput.getSpec() != null) {
                        this.serviceProcessorHelper.parseMessageReceived(dtcService.getRespondedModuleNodes(),
                                negLocalRespondedModuleNodes, messages, readPidInput.getSpec().toString(), protocol, nPIDAddr);
                    } else {
                        this.serviceProcessorHelper.parseMessageReceived(dtcService.getRespondedModuleNodes(),
                                negLocalRespondedModuleNodes, messages, null, protocol, nPIDAddr);
                    }
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading DTCs", e);
                }


            }
        }
        return null;
    }

    /**
     * method to read multiple PID in response to Service $22 functionally
     *
     * @param protocolSpec
     * @param request
     */
    private Void funcReadPID(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, ReadMultiplePIDsInput request) throws VehicleCommsException {
        synchronized (syncMsgFilter) {
            Set<Map.Entry<Integer, VehicleNetwork>> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
            LOG.debug("funcReadPID");
            long startTime = System.currentTimeMillis();
            VehicleNetwork protocol = protocolSpec.getKey();
            // The functional node address is looked up per network from the processor, unlike the
            // VW variant's fixed constant.
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(dtcService.getFunctionalNodeAddress(protocol)).array();
            VehicleComms vehComms = dtcService.getCommObj(protocol);
            vehComms.connect(protocol);

            // Scans all module inputs and enables the filter for each GGDS module on this network.
            // The DID of the last match wins, so one DID is requested per network; with no match
            // nPIDAddr stays 0 and DID 0000 is requested.
            int nPIDAddr = 0;
            for (ReadPIDInput req : request.getAllModuleData()) {
                if(req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol ){
                    dtcService.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                    nPIDAddr = req.getPIDAddress();
                }
            }
            // Splits the DID through its hex text: 0xF190 gives "F190", then 0xF1 and 0x90. Above
            // 0xFFFF the text is longer and only its first four characters are used, e.g. 0x1F190
            // gives "1F190", then 0x1F and 0xF1.
            String strPIDAddr = String.format("%04X", nPIDAddr);
            int nPIDAddr1 = Integer.decode("0x" + strPIDAddr.substring(0, 2));
            int nPIDAddr2 = Integer.decode("0x" + strPIDAddr.substring(2, 4));
            List<VehicleMessage> vehicleMessages = new ArrayList<>();
            vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x22, (byte) nPIDAddr1, (byte) nPIDAddr2}));
            try {
                vehComms.writeMessages(vehicleMessages, 500);
                long startTimeFlush = System.currentTimeMillis();
                List<VehicleMessage> messages = dtcService.flushIncomingMessages(protocol, 200, 100, 600);
                long stopTimeFlush = System.currentTimeMillis();
                long elapsedTimeFlush = stopTimeFlush-startTimeFlush;
                LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol, elapsedTimeFlush);
                // Functional responses are parsed with a null spec, whatever categories the
                // network entry holds.
                this.serviceProcessorHelper.parseMessageReceived(dtcService.getRespondedModuleNodes(),
                        negLocalRespondedModuleNodes, messages, null, protocol, nPIDAddr);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime-startTime;
                // Elapsed time runs from method start, so it covers connect, send, flush and
                // parse.
                LOG.debug("*****[SELTTEST SEVICE] fucnReadPID on {} took {} ms *****", protocol.name(), elapsedTime);
            } catch (VehicleCommsException e) {
                LOG.error("Error reading DTCs", e);
            }
        }
        return null;
    }

    /**
     * method to read multiple PID for VW vehicles in response to Service $22 functionally
     *
     * @param protocolSpec
     * @param request
     */
    private Void funcReadPIDForVW(Map.Entry<VehicleNetwork, HashSet<SpecificationCategory>> protocolSpec, ReadMultiplePIDsInput request) throws VehicleCommsException {
        synchronized (syncMsgFilter) {
            Set<Map.Entry<Integer, VehicleNetwork>> negLocalRespondedModuleNodes = Collections.synchronizedSet(new HashSet<Map.Entry<Integer, VehicleNetwork>>());
            LOG.debug("funcReadPID");
            long startTime = System.currentTimeMillis();
            VehicleNetwork protocol = protocolSpec.getKey();
            VehicleComms vehComms = dtcService.getCommObj(protocol);
            // 29-bit node mode is set on the shared comms object before connect, and the finally
            // block clears it in each pass.
            vehComms.setIs29bitNode(true);
            // Uses the processor's fixed VW functional address instead of
            // getFunctionalNodeAddress.
            byte[] nodeAddress = ByteBuffer.allocate(4).putInt(BaseServiceProcessor.FUNCTIONAL_NODE_ADDR_VW).array();
            vehComms.connect(protocol);

            int nPIDAddr = 0;
            for (ReadPIDInput req : request.getAllModuleData()) {
                if(req.isGGDSModule() && req.getVehicleNetworkProtocol() == protocol ){
                    dtcService.moduleMsgFilterEnabled(protocol, req.getModuleAddr());
                    nPIDAddr = req.getPIDAddress();
                }
            }

            String strPIDAddr = String.format("%04X", nPIDAddr);
            int nPIDAddr1 = Integer.decode("0x" + strPIDAddr.substring(0, 2));
            int nPIDAddr2 = Integer.decode("0x" + strPIDAddr.substring(2, 4));
            /* The request is sent twice */
            for(int i = 0; i<2; i++){
                // Each of the two passes writes, flushes and parses into the same
                // negative-responder set, so responses from both sends reach the shared results.
                List<VehicleMessage> vehicleMessages = new ArrayList<>();
                vehicleMessages.add(new VehicleMessage(protocol, new byte[]{nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x22, (byte) nPIDAddr1, (byte) nPIDAddr2}));
                try {
                    vehComms.writeMessages(vehicleMessages, 500);
                    long startTimeFlush = System.currentTimeMillis();
                    List<VehicleMessage> messages = dtcService.flushIncomingMessages(protocol, 200, 100, 600);
                    long stopTimeFlush = System.currentTimeMillis();
                    long elapsedTimeFlush = stopTimeFlush-startTimeFlush;
                    LOG.debug("*****[SELTTEST SEVICE] flushIncomingMessages() on {} took {} ms *****", protocol, elapsedTimeFlush);
                    this.serviceProcessorHelper.parseMessageReceived(dtcService.getRespondedModuleNodes(),
                            negLocalRespondedModuleNodes, messages, null, protocol, nPIDAddr);
                    long stopTime = System.currentTimeMillis();
                    long elapsedTime = stopTime-startTime;
                    // Measured from method start, so the second pass's figure includes the first
                    // pass.
                    LOG.debug("*****[SELTTEST SEVICE] fucnReadPID on {} took {} ms *****", protocol.name(), elapsedTime);
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading DTCs", e);
                }finally {
                    // Runs even when the write or flush throws, so 29-bit mode is cleared after
                    // every pass.
                    vehComms.setIs29bitNode(false);
                }
            }
        }

        return null;
    }

    /***
     * method to call multiple read PID at once and avoids duplicates
     * @param request
     * @throws VehicleCommsException
     */
    public void readRealTimeCurrent(ReadMultiplePIDsInput request) throws VehicleCommsException {
        // The physical-read list is cleared on every call. The real-time list is cleared only for
        // functional requests, so a physical request keeps earlier functional results and replaces
        // just the entries for modules it read.
        dtcService.getReadPIDData().clear();
        //Clear global variable realTimeCurrentData for service $22 functional requests
        if (request.isFunctional())
            dtcService.getRealTimeCurrentData().clear();
        executeReadPIDByIdentifier(request);

        //Here filtering duplicate requests and maintaining latest data from physical request
        for (DSPReadPIDData pid : dtcService.getRealTimeCurrentData()) {
            for (ReadPIDInput readPIDData : request.getAllModuleData()) {
                // Only physical requests remove entries. For example, with functional entries for
                // 0x7E0 and 0x7E8 and a physical request for 0x7E0, the 0x7E0 entry is removed and
                // the 0x7E8 entry stays; the fresh physical data is appended after the loop.
                if(!request.isFunctional() && pid.getModuleAddr() == readPIDData.getModuleAddr()){
                    //if request includes data read directly from module we remove functional data
                    dtcService.getRealTimeCurrentData().remove(pid);
                    // Stops scanning request inputs once this entry has been removed, because
                    // further matches would only remove it again.
                    break;
                }
            }
        }
        //After removing functional data we add values of data read directly from module
        dtcService.getRealTimeCurrentData().addAll(dtcService.getReadPIDData());
    }

    /**
     * WritePidByIdentifer module instruction to accept new PID values and write it to ECM module.
     * DID (Data Identifier) and value will be entered from application UI
     * and modify the PID values in the HS-CAN, MS-CAN network vehicles.
     * @throws VehicleCommsException
     */
    public void writePidByIdentifier(WriteMultiplePIDsInput request) throws VehicleCommsException {
        List<Callable<Void>> callables = new ArrayList<>();
        // A new synchronized list is made on each call because the write tasks add to it
        // concurrently. getErrorPIDData returns null until the first call.
        errorPidData = Collections.synchronizedList(new ArrayList<Integer>());

        try {
            addCallablesForPhysicalWritePid(request, callables);
            dtcService.executeAsync(callables);
        } catch (InterruptedException | ExecutionException e) {
            dtcService.logAndTranslateCommsExceptions(e);
        }
    }

    private void addCallablesForPhysicalWritePid(WriteMultiplePIDsInput request, List<Callable<Void>> callables) {
        for (WritePIDInput writePidInput : request.getAllModuleData()) {
            Callable<Void> asyncCall = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Same lock as the physical read: the tasks share the comms object, and a
                    // negative answer names no DID, so each write must read its own answer.
                    synchronized (syncSnapShot) {
                        return writePidData(writePidInput);
                    }
                }
            };
            callables.add(asyncCall);
        }
    }

    /**
     * Runs under syncSnapShot from its task, so the flushed messages belong to this write alone.
     */
    private Void writePidData(WritePIDInput writePidInput) throws VehicleCommsException {
        LOG.info("started writing pid to vehicle");
        byte[] nodeAddress = ByteBuffer.allocate(4).putInt(writePidInput.getModuleAddr()).array();
        VehicleNetwork protocol = writePidInput.getVehicleNetworkProtocol();
        BaseModule baseModule = VirtualNetwork.getInstance().getModule(writePidInput.getModuleAddr());
        // An address unknown to VirtualNetwork counts as a failed write, whereas the physical read
        // silently skips it.
        if (baseModule == null) {
            errorPidData.add(writePidInput.getPIDAddress());
            return null;
        }
        Module module = new Module(baseModule.getAddress(), baseModule.getName());
        VirtualNetworkHelper.setModule(module);

        VehicleComms vehComms = dtcService.getCommObj(protocol);
        vehComms.connect(protocol);
        int nPIDAddr = writePidInput.getPIDAddress();
        byte[] pidAddrByte = ByteBuffer.allocate(2).putShort((short) nPIDAddr).array();
        dtcService.moduleMsgFilterEnabled(protocol, writePidInput.getModuleAddr());
        //get byte array and write
        List<VehicleMessage> vehicleMessages = new ArrayList<>();
        // Frame is 4 address bytes, service 0x2E, DID high, DID low, then the new value bytes. For
        // example, DID 0x0100 with value 12 34 to 0x7E0 gives 00 00 07 E0 2E 01 00 12 34, 9 bytes.
        byte[] initialByte = {nodeAddress[0], nodeAddress[1], nodeAddress[2], nodeAddress[3], 0x2E,
                pidAddrByte[0], pidAddrByte[1]};
        byte[] changedValue = writePidInput.getPidValue().toArray();
        byte[] combinedArray = new byte[initialByte.length + changedValue.length];

        // ByteBuffer.wrap writes into combinedArray itself, so buff.array() returns the filled
        // array.
        ByteBuffer buff = ByteBuffer.wrap(combinedArray);
        buff.put(initialByte);
        buff.put(changedValue);
        vehicleMessages.add(new VehicleMessage(protocol, buff.array()));

        try {
            vehComms.writeMessages(vehicleMessages, 500);
            List<VehicleMessage> messages = dtcService.flushIncomingMessages(protocol, 100, 100, 600);
            for(VehicleMessage message : messages){
                // Messages of 4 bytes or fewer are not inspected.
                if (message.getData().length > 4) {
                    // Only responses that are neither success nor pending count as failures. A
                    // write that gets no reply, or only pending replies, is not added to
                    // errorPidData.
                    if (message.getNegativeResponseCode() != NegativeResponseCode.success &&
                            message.getNegativeResponseCode().getCode() != BaseServiceProcessor.PENDING_CODE) {
                        //Requesting pending response comes from ECM when vehicle won't process with new parameter values that user entered.
                        // This happens when it requires more time to process request.
                        // ECM will send back this PENDING response message from time to time until it complete processing or session timeout.
                        errorPidData.add(writePidInput.getPIDAddress());
                        // The last NRC on the shared helper is overwritten by each later failure,
                        // including failures from other write tasks.
                        this.serviceProcessorHelper.setLastNRC(message.getNegativeResponseCode());
                        this.serviceProcessorHelper.handleNegativeResponse(message);
                    }
                }
            }


        } catch (VehicleCommsException e) {
            // A comms exception marks this DID as failed and is not rethrown, so the other write
            // tasks carry on.
            errorPidData.add(writePidInput.getPIDAddress());
            LOG.error("Error writing PID", e);
        }
        LOG.info("completed writing pid to vehicle");
        return null;
    }

    /**
     * Returns the live list from the most recent writePidByIdentifier call, not a copy.
     */
    public List<Integer> getErrorPIDData(){
        return errorPidData;
    }

}
