/*
 * Holds the shared state and low-level helpers that a concrete service processor builds on: the
 * J2534 and DoIP comms objects, per-network module message filters, per-test DTC and
 * negative-response results, the set of modules that have answered, the 0x78 pending list, and
 * read-PID and IO-control results. getCommObj sends every network-specific call to the DoIP object
 * for the DOIP network and to the main object for all other networks. Filters added through
 * moduleMsgFilterEnabled are recorded so that disconnectCommsObject can stop each one before it
 * disconnects. executeAsync runs tasks in a fixed thread pool and tracks each pool so that
 * shutDownExecutor can cancel pools that are still running. Subclasses supply the helper used to
 * look up module objects.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseServiceProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(ServiceProcessorImpl.class);

    /**
     * 0x7DF is the only address that the filter methods skip; getFunctionalNodeAddress returns it
     * for every network except DOIP.
     */
    public static final int FUNCTIONAL_NODE_ADDR = 0x7DF;
    public static final int FUNCTIONAL_NODE_ADDR_VW = 0x700;
    static final int DOIP_FUNCTIONAL_ADDRESS = 0xE400;
    public static final int WRITE_TIMEOUT = 500;
    /**
     * 0x78 is the UDS negative response code for "response pending".
     */
    public static final int PENDING_CODE = 0x78;

    /**
     * For each network, the module addresses that have an active message filter;
     * disconnectCommsObject walks these lists and then empties the map. Each value is a
     * copy-on-write list, so adds can happen while a list is being iterated.
     */
    private final Map<VehicleNetwork, List<Integer>> filterList = new ConcurrentHashMap<>();
    /**
     * Every pool created by executeAsync that has not yet been shut down;
     * shutDownExecutor(boolean) iterates it while holding the list's own monitor.
     */
    private final List<ExecutorService> executorServices = Collections.synchronizedList(new ArrayList<ExecutorService>());

    protected final VehicleComms commObj;
    protected VehicleComms doipCommObj;
    // Vehicle Test Result Map
    protected Map<String, DSPTestResult> mTestResult = new ConcurrentHashMap<>();
    // <NegTest ID, List of Modules taking Negative Response for those Module...
    protected Map<String, Set<Entry<Integer, VehicleNetwork>>> mNegTestResult = new HashMap<>();

    /**
     * Module address and network pairs that have already answered; checkModuleResponded matches on
     * both parts, and clear empties the set.
     */
    protected Set<Entry<Integer, VehicleNetwork>> respondedModuleNodes = Collections.synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>()); // Thread Safe

    // 0x78 List Module address. This contains module address for
    // which talks with ECU on 0X78.
    private final List<Map.Entry<Integer, VehicleNetwork>> pendingNrcList = new CopyOnWriteArrayList<>();

    protected ServiceProcessorHelper serviceProcessorHelper = null;
    protected List<DSPReadPIDData> lstReadPID = Collections.synchronizedList(new ArrayList<DSPReadPIDData>());
    protected Map<Integer, DSPReadPIDData> iocontrolResult = new HashMap<Integer, DSPReadPIDData>();
    private static String strLastUpdateTime = "";
    private static boolean isAllCmdtcs = false;
    /**
     * executeAsync overwrites this with the module count whenever the virtual network has modules,
     * so 15 applies only until the first call that finds a non-empty module list.
     */
    private int maxThreads = 15;

    /**
     * With a null argument, both comms objects come from the service lookup. With a non-null
     * argument, that object becomes the main channel and DoIP stays null until setDoIPComms is
     * called.
     */
    public BaseServiceProcessor(final VehicleComms radioObject) {
        if(radioObject == null) {
            commObj = ServiceHelper.getService(J2534VehicleComms.class);
            doipCommObj = ServiceHelper.getService(DoIPVehicleComms.class);
        } else {
            commObj = radioObject;
            doipCommObj = null;
        }
    }

    public void setDoIPComms(VehicleComms doipComms) {
        doipCommObj = doipComms;
    }

    public VehicleComms getDoIPComms() {
        return doipCommObj;
    }

    public List<Map.Entry<Integer, VehicleNetwork>> getPendingNrcList() {
        return pendingNrcList;
    }

    public abstract ServiceProcessorHelper getServiceProcessorHelper();

    /**
     * Filter message with specific module address
     *
     * @param protocol protocol CAN/MS-CAN/DOIP
     * @param moduleAddress module address for which message filter need to enabled
     * @throws VehicleCommsException
     */
    public void moduleMsgFilterEnabled(VehicleNetwork protocol, final int moduleAddress) throws VehicleCommsException
    {
        // No filter is enabled for the functional address 0x7DF.
        if(FUNCTIONAL_NODE_ADDR != moduleAddress)
        {
            // putIfAbsent keeps only one list if two threads get here at once, and the get below
            // returns that one list.
            if(!filterList.containsKey(protocol)) {
             filterList.putIfAbsent(protocol, new CopyOnWriteArrayList<Integer>());
            }
            List<Integer> lstModuleAddr = filterList.get(protocol);

            // An address is added only once per network, so disconnect stops each filter once;
            // startMessageFilter is still called every time, even for an address already recorded.
            boolean bAddrFound = false;
            for (int modAddr: lstModuleAddr) {
                if(modAddr == moduleAddress) {
                    bAddrFound = true;
                    break;
                }

            }
            if(!bAddrFound)
                lstModuleAddr.add(moduleAddress);

            getCommObj(protocol).startMessageFilter(protocol, moduleAddress);
        }
    }

    /**
     * Stops every recorded filter, forgets them, then disconnects the main channel and, if set,
     * the DoIP channel. moduleMsgFilterDisabled logs its own failures, so this catch is reached by
     * a failing disconnect; both objects are then disposed and the error is only logged. When
     * commObj is null, nothing is done, DoIP included.
     */
    protected void disconnectCommsObject() throws VehicleCommsException {
        if(commObj != null){
            try{
                for(Map.Entry<VehicleNetwork, List<Integer>> filter: filterList.entrySet()) {
                    for (int modAddr: filter.getValue()) {
                        this.moduleMsgFilterDisabled(filter.getKey(),modAddr);
                    }
                }

                filterList.clear();
                commObj.disconnect();
                if(doipCommObj != null)
                    doipCommObj.disconnect();

            } catch(VehicleCommsException ex){
                // clean comms object instance
                commObj.dispose();
                if(doipCommObj != null) {
                    doipCommObj.dispose();
                }
                LOG.error("disconnectComms ", ex);
            }
        }
    }

    /*
     * Reads pending messages from the bus with retry
     */
    public List<VehicleMessage> flushIncomingMessages(VehicleNetwork network, int numberOfMessages, int timeout, int retryTimeout) throws VehicleCommsException {
        // Returns a new list holding whatever the read produced, empty when nothing arrived.
        List<VehicleMessage> messages = new ArrayList<>();
        List<VehicleMessage> msgs = getCommObj(network).readMessagesWithRetry(network, numberOfMessages, timeout, retryTimeout);
        if (!msgs.isEmpty())
            messages.addAll(msgs);
        return messages;
    }

    public List<VehicleMessage> flushIncomingMessages(VehicleNetwork network) throws VehicleCommsException {
        // Defaults: up to 100 messages, timeout 50, retry timeout 600.
        return flushIncomingMessages(network, 100, 50, 600);
    }

    public void delay(final int milliseconds) {
        try {
            // Zero or negative means no wait at all. An interrupt ends the wait early and is
            // logged; Thread.sleep clears the interrupt status when it throws, so it is set again.
            if (milliseconds > 0) {
                Thread.sleep(milliseconds);
            }
        } catch (InterruptedException e) {
            LOG.error("wait exception" + e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Disable/Stop message filter with specific module address
     * @param moduleAddress module address for which message filter need to disabled
     * @throws VehicleCommsException
     */
    public void moduleMsgFilterDisabled(VehicleNetwork protocol, int moduleAddress) throws VehicleCommsException {
        // No filter is disabled for the functional address 0x7DF.
        if(FUNCTIONAL_NODE_ADDR != moduleAddress) {
           // A failure to stop one filter is logged and not rethrown, so disconnectCommsObject can
           // go on to the remaining filters.
           try
           {
               getCommObj(protocol).stopMessageFilter(protocol, moduleAddress);
           }catch (VehicleCommsException e) {
               LOG.error("moduleMsgFilterDisabled ", e);
           }

        }
    }

    /**
     * read response message till no response,clean up unwanted response
     *
     * @param messages message read from bus with retry
     * @throws VehicleCommsException
     */
    public void requestReadMsgUntilNoResponse(VehicleNetwork protocol,List<VehicleMessage> messages) throws VehicleCommsException {
        List<VehicleMessage> messages1;
        // Each pass flushes with timeout 100 and retry 600 and appends the batch to the caller's
        // list; the loop ends only when a read comes back empty.
        do {
            messages1 = flushIncomingMessages(protocol,100,100,600);
            if (!messages1.isEmpty()) {
                messages.addAll(messages1);
                LOG.debug("flushIncomingMessages return data, Retry readmessage");
            }
        }
        while (!messages1.isEmpty());
    }

    /**
     * Execute command asynchronously for given collection
     *
     * @param callables collection of tasks to be executed
     * @throws InterruptedException Exception if the calling thread is interrupted
     * @throws ExecutionException  exceptions thrown while executing tasks
     */
    public void executeAsync(Collection<? extends Callable<Void>> callables) throws InterruptedException, ExecutionException
    {
        // Get a list of vehicle modules from current Vehicle object
        List<BaseModule> modules = VirtualNetwork.getInstance().getModules();

        List<Future<Void>> futuresResults;
        // With an empty module list, maxThreads keeps its previous value.
        if (!modules.isEmpty()) {
            // max number of threads in thread pool should match number of modules.
            maxThreads = modules.size();
        }
        ExecutorService executorService = null;
        try {
            // Nothing runs when the thread is already interrupted or there are no tasks. The pool
            // size is the smaller of the task count and maxThreads; for example, 40 callables and
            // 12 modules give 12 threads.
            if(!Thread.currentThread().isInterrupted() && !callables.isEmpty()) {
                LOG.info("callable size:{}, allCMDTC:{}", callables.size(), getIsAllCmdtcs());
                LOG.info("Max number of threads: {}", maxThreads);
                int numThreads = Math.min(callables.size(), maxThreads);
                executorService = Executors.newFixedThreadPool(numThreads);
                executorServices.add(executorService);
                // invokeAll blocks until every task has finished; get then rethrows the first
                // failed task, in list order, as an ExecutionException.
                futuresResults = executorService.invokeAll(callables);
                for (Future<Void> future : futuresResults) {
                    future.get();
                }
                // After success the pool is shut down gracefully and removed from tracking; on an
                // interrupt or a task failure the catch shuts it down at once and rethrows.
                shutDownExecutor(false,executorService);
                executorService = null;
            } else
                LOG.debug("executeAsync - Thread is not alive");
        } catch (InterruptedException | ExecutionException ex ) {
            shutDownExecutor(true,executorService);
            throw ex;
        }
    }

    /**
     * shutdown executor in cancel scenario
     *
     * @param bNow true/false, true-shutdown Now forcefully, false-gracefully
     */
    protected void shutDownExecutor(boolean bNow){

        // A Collections.synchronizedList must be iterated under its own monitor; each pool is shut
        // down and removed, which leaves the list empty.
        synchronized (executorServices) {
            for (Iterator<ExecutorService> iterator = executorServices.iterator(); iterator.hasNext(); ) {
                ExecutorService executorService = iterator.next();
                shutDown(bNow,executorService);
                iterator.remove();
            }
        }
    }


    /**
     * Shuts down one pool and removes it from the tracking list; a null pool is ignored.
     */
    protected void shutDownExecutor(boolean bNow, ExecutorService executorService){
        shutDown(bNow,executorService);
        if(executorService != null) {
            if(executorServices.contains(executorService)){
                executorServices.remove(executorService);
            }
        }
    }

    /**
     * internal method to stop executor.
     * @param bNow
     * @param executorService
     */
    private void shutDown(boolean bNow, ExecutorService executorService){
        if(executorService != null) {
            if (bNow)
                executorService.shutdownNow();
            else
                executorService.shutdown();
            LOG.debug("shutdown Executor "+executorService);
        }

    }

    /**
     * Return communication object for specific protocol
     *
     * @param  protocol  protocol name - CAN/MS-CAN/DOIP
     */
    public VehicleComms getCommObj(VehicleNetwork protocol) {
        // Only DOIP goes to the DoIP object, which may be null until setDoIPComms is called; every
        // other network uses the main channel.
        return (protocol == VehicleNetwork.DOIP) ? doipCommObj : commObj;
    }

    public Map<String, DSPTestResult> getTestResult(){
        return mTestResult;
    }

    /**
     * Always logs the exception. It rethrows the cause when the cause is already a
     * VehicleCommsException, wraps the cause when its message mentions DeviceConnectionException,
     * and otherwise returns normally so the caller continues.
     */
    public void logAndTranslateCommsExceptions(Exception ex) throws VehicleCommsException {
        LOG.error(ex.getMessage(), ex);
        Throwable cause = ex.getCause();
        if (cause instanceof VehicleCommsException) {
            throw (VehicleCommsException) cause;
        }
        if (cause != null) {
            String message = cause.getMessage();
            if (message != null && message.contains("DeviceConnectionException")) {
                throw new VehicleCommsException(cause.getMessage(), ex);
            }
        }
    }

    /**
     * Empties the named test's DTC and negative-response entries in place, keeping their map keys.
     * It also clears the shared responded set and the 0x78 list whichever test is named, and
     * resets the tester-present object's stored exception.
     */
    public void clear(String strTest) {
        if ( mTestResult.containsKey(strTest)) {
            mTestResult.get(strTest).clear();
        }

        if(mNegTestResult.containsKey(strTest)){
            mNegTestResult.get(strTest).clear();
        }

        respondedModuleNodes.clear();
        pendingNrcList.clear();
        if(DspTesterPresent.getTesterPresentObject() != null) {
            DspTesterPresent.getTesterPresentObject().resetException();
        }
    }

    /**
     * Check if module already taking negative response for a particular negative test
     * @param moduleAddr
     * @param vehicleNetwork CAN / MS CAN
     * @param strTestID Negative Test ID
     * @return response true - Module has responded with Negative Response
     *                    false - no negative response from given module.
     * */
    protected boolean checkModuleRespondNegative(final int moduleAddr, final VehicleNetwork vehicleNetwork, String strTestID) {

        // An unknown test ID leaves this empty set in place, so the loop finds nothing and the
        // answer is false.
        Set<Entry<Integer, VehicleNetwork>> negRespondedModuleNodes = Collections
                .synchronizedSet(new HashSet<Entry<Integer, VehicleNetwork>>());

        if (mNegTestResult.containsKey(strTestID)) {
            negRespondedModuleNodes = mNegTestResult.get(strTestID);
        }
        for (Entry<Integer, VehicleNetwork> entry : negRespondedModuleNodes) {
            if ((entry.getKey() == moduleAddr) && ((entry.getValue() == vehicleNetwork))) {
                return true;
            }
        }

        return false;
    }

    /**
     * check module responded logic. Uses module responded set and the module objects.
     * @param moduleAddr
     * @param vehicleNetwork
     * @param bNTResult result returned when the module has not responded yet and is known
     * @return true if module already responded for the read PID in functional address
     *         false.
     */
    protected boolean checkModuleResponded(final int moduleAddr, final VehicleNetwork vehicleNetwork, boolean bNTResult) {

        // Collections.synchronizedSet must be iterated while holding its monitor.
        synchronized (respondedModuleNodes) {
            for (Entry<Integer, VehicleNetwork> entry : respondedModuleNodes) {
                if ((entry.getKey() == moduleAddr) && ((entry.getValue() == vehicleNetwork))) {
                    return true;
                }
            }
        }
        // A module that has not yet responded gets bNTResult back, except that true becomes false
        // when the helper has no module object for this address and network. For example,
        // bNTResult true with an unknown address returns false.
        if (bNTResult) {
            if (getServiceProcessorHelper().getModuleObject(moduleAddr, vehicleNetwork) == null) {
                bNTResult = false;
            }
        }
        return bNTResult;
    }

    /**
     * For the self-test application the DID is looked up by ID, spec and node address, otherwise
     * by ID alone. The result is the first subfield whose lsb and msb both match the signal's, or
     * null when there is no DID or no matching subfield.
     */
    protected Subfield getSubField(final SignalId signalId,
                                   final int nodeAddress, final String didSpec) {

        DataIdentifier did = null;
        Subfield sf;
        Application application = VirtualNetworkHelper.getDidProviderObject().getCurrentApplication();

        if (VirtualNetworkHelper.getDidProviderObject().isSelfTesApp(application)) {
            did = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(signalId.getDidId(), didSpec, nodeAddress);
        } else
            did = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(signalId.getDidId());

        if (did != null) {
            for (Iterator<Subfield> it = did.getSubfields().iterator(); it
                    .hasNext();) {
                sf = it.next();
                if (signalId.getLsb() == sf.getLsb()
                        && signalId.getMsb() == sf.getMsb()) {
                    return sf;
                }
            }
        }
        return null;
    }

    protected Subfield getSubField(final Signal signal, final Application application) {
        return VirtualNetworkHelper.getDidProviderObject().getDidBySignal(signal, application);
    }

    protected Map<Signal, Subfield> getSubFields(final List<Signal> signals, final Application application) {
        return VirtualNetworkHelper.getDidProviderObject().getDidBySignals(signals, application);
    }

    public void addDTCs(String strTest, int moduleAddr, DiagnosticTroubleCode dtc) {

        // computeIfAbsent creates the test's result on its first DTC, so later DTCs for the same
        // test go into the same object.
        mTestResult.computeIfAbsent(strTest, k -> new DSPTestResult()).addDTCs(moduleAddr, dtc);
    }

    public void addReadPIDData(DSPReadPIDData readPID) {
        lstReadPID.add(readPID);
    }

    public void clearReadPIDDataList() {
        lstReadPID.clear();
    }

    /**
     * The timestamp and the all-CMDTC flag are static, so every processor instance shares them.
     */
    public String getLastUpdateTimeStamp() {

        return strLastUpdateTime;
    }

    protected static void setLastUpdatedTime(String lastUpdateTime) {
        strLastUpdateTime = lastUpdateTime;
    }

    /**
     * The helper's hex string is parsed in base 16; a value above 7FFFFFFF makes parseInt throw
     * NumberFormatException.
     */
    public int getIntegerValueFromHexaByte(final byte[] bHexaData) {
        String strRawVal = ServiceProcessorHelper.byteArrayToHexString(bHexaData);
        return Integer.parseInt(strRawVal, 16);
    }

    public boolean getIsAllCmdtcs() {
        return isAllCmdtcs;
    }

    public static void setIsAllCmdtcs(boolean isAllcmdtc) {
        isAllCmdtcs = isAllcmdtc;
    }

    protected EnumeratedDidParameterDecoder getEnumDidParamDecoder() {
        return  VirtualNetworkHelper.getDidProviderObject().getEnumDecoder();
    }

    public Map<Integer, DSPReadPIDData> getIOControlResult() {
        return iocontrolResult;
    }

    /**
     * Results are keyed by DID ID, so a second result for the same DID replaces the first.
     */
    public void addIOControlResult(final int didId, final DSPReadPIDData response) {
        iocontrolResult.put(didId, response);
    }

    public void clearIOControlResults() {
        iocontrolResult.clear();
    }

    /**
     * Fetches the current vehicle data through the command invoker and returns its manufacturer.
     */
    public VehicleManufacturer getVehicleManufacturerName() {
        CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        return vehicleManufacturer.getVehicleManufacturer();
    }

    /**
     * Returns 0xE400 for DOIP and 0x7DF for every other network; the VW constant is never returned
     * here.
     */
    public int getFunctionalNodeAddress(VehicleNetwork protocol) throws VehicleCommsException {
        return (protocol == VehicleNetwork.DOIP) ? DOIP_FUNCTIONAL_ADDRESS : FUNCTIONAL_NODE_ADDR;
    }

}
