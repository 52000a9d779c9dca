/*
 * Shared base for selftest services. It holds the CAN-side and DoIP comms objects, per-protocol
 * message filters, collected DTC, PID and IO control results, and the thread pools that run module
 * work in parallel. Subclasses supply the RetrieveDTCServiceHelper used to look up modules by
 * address. Filters recorded by moduleMsgFilterEnabled are stopped again by disconnectCommsObject
 * before both comms objects disconnect. The last-update timestamp and the all-CMDTC flag are
 * static, so every instance shares them.
 */
package com.melbevan.dsp.domain.selftest.service;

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

public abstract class SelftestBaseService {
    public static final Logger LOG = LoggerFactory.getLogger(RetrieveDTCService.class);
    /**
     * Skipped by both filter methods; getFunctionalNodeAddress returns it for every protocol other
     * than DOIP.
     */
    static final int FUNCTIONAL_NODE_ADDR = 2015;
    static final int FUNCTIONAL_NODE_ADDR_VW = 1792;
    /**
     * Returned by getFunctionalNodeAddress for DOIP only.
     */
    static final int DOIP_FUNCTIONAL_ADDRESS = 0xE400;
    static final int WRITE_TIMEOUT = 500;
    public static final int PENDING_CODE = 0x78;
    /**
     * Per protocol, the module addresses that have a message filter started, each listed once;
     * disconnectCommsObject walks this to stop them.
     */
    private final Map<VehicleNetwork, List<Integer>> filterList = new ConcurrentHashMap<>();
    /**
     * Each pool created by executeAsync until it is shut down; synchronized so that
     * shutDownExecutor(boolean) can iterate it while holding its lock.
     */
    private final List<ExecutorService> executorServices = Collections.synchronizedList(new ArrayList<>());

    /**
     * Per test ID, the addresses of modules that answered negatively; read by
     * checkModuleRespondNegative.
     */
    protected Map<String, Set<Integer>> mNegTestResult = new HashMap<>();

    protected final VehicleComms commObj;
    protected VehicleComms doipCommObj;

    /**
     * Per test ID DTC results; addDTCs creates entries on demand.
     */
    protected Map<String, DSPTestResult> mTestResult = new ConcurrentHashMap<>();

    /**
     * Addresses of modules that answered; one set for all tests, emptied by clear.
     */
    protected Set<Integer> respondedModuleNodes = Collections
        .synchronizedSet(new HashSet<>());

    protected RetrieveDTCServiceHelper retDTCServHelper = null;

    protected List<DSPReadPIDData> lstReadPID = Collections
        .synchronizedList(new ArrayList<>());

    /**
     * Keyed by DID id; a second result for the same DID replaces the first.
     */
    protected Map<Integer, DSPReadPIDData> iocontrolResult = new HashMap<Integer, DSPReadPIDData>();

    private static String strLastUpdateTime = "";

    private static boolean isAllCmdtcs = false;

    public abstract RetrieveDTCServiceHelper getRetrieveDTCServiceHelper();

    /**
     * Upper bound on pool size; executeAsync sets it to the module count whenever the virtual
     * network has modules, and otherwise the last value stays.
     */
    private int maxThreads = 15;

    public SelftestBaseService(VehicleComms comms) {
        // With null comms both transports come from the service registry; given comms serves every
        // non-DoIP protocol, and DoIP stays null until setDoIPComms.
        if (null == comms) {
            commObj = (VehicleComms) (ServiceHelper
                .getService(J2534VehicleComms.class));
            doipCommObj = (VehicleComms) (ServiceHelper
                .getService(DoIPVehicleComms.class));
        } else {
            commObj = comms;
            doipCommObj = null;
        }
    }

    public void setDoIPComms(VehicleComms doipComms) {
        doipCommObj = doipComms;
    }

    public VehicleComms getDoIPComms() {
        return doipCommObj;
    }

    void moduleMsgFilterEnabled(VehicleNetwork protocol, int moduleAddress) throws VehicleCommsException {
        // The functional address is never filtered or recorded.
        if (FUNCTIONAL_NODE_ADDR != moduleAddress) {
            if (!filterList.containsKey(protocol)) {
                // putIfAbsent keeps a list that another thread may have added between the check
                // and the put.
                filterList.putIfAbsent(protocol, new CopyOnWriteArrayList<>());
            }

            List<Integer> lstModuleAddr = filterList.get(protocol);
            boolean bAddrFound = false;
            // The address is recorded only once, so disconnectCommsObject stops each filter once,
            // while startMessageFilter itself runs on every call.
            for (int modAddr : lstModuleAddr) {
                if (modAddr == moduleAddress) {
                    bAddrFound = true;
                    break;
                }
            }
            if (!bAddrFound) {
                lstModuleAddr.add(moduleAddress);
            }
            getCommObj(protocol).startMessageFilter(protocol, moduleAddress);
        }
    }

    protected void disconnectCommsObject() throws VehicleCommsException {
        if (null != commObj) {
            try {
                // Filters are stopped before disconnecting; moduleMsgFilterDisabled logs its own
                // failures, so one failed stop does not block the rest.
                for (Map.Entry<VehicleNetwork, List<Integer>> filter : filterList.entrySet()) {
                    for (int modAddr : filter.getValue()) {
                        moduleMsgFilterDisabled(filter.getKey(), modAddr);
                    }
                }
                // The record is cleared before disconnect, so it is already empty even if the
                // disconnect below fails.
                filterList.clear();
                commObj.disconnect();
                if (null != doipCommObj) {
                    doipCommObj.disconnect();
                }
            } catch (VehicleCommsException ex) {
                // If disconnect fails, both comms objects are disposed and the error is logged,
                // not thrown.
                commObj.dispose();
                if (null != doipCommObj) {
                    doipCommObj.dispose();
                }
                LOG.error("disconnectComms ", ex);
            }
        }
    }

    protected List<VehicleMessage> flushIncomingMessages(
        VehicleNetwork network, int numberOfMessages, int timeout,
        int retryTimeout) throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();

        // Reads from the comms object that matches the network; the result is a new list that the
        // caller may change.
        List<VehicleMessage> msgs = getCommObj(network)
            .readMessagesWithRetry(network, numberOfMessages, timeout, retryTimeout);
        if (!msgs.isEmpty()) {
            messages.addAll(msgs);
        }
        return messages;
    }

    protected List<VehicleMessage> flushIncomingMessages(
        VehicleNetwork network) throws VehicleCommsException {

        // Defaults: up to 100 messages, timeout 50 and retry timeout 600.
        return flushIncomingMessages(network, 100, 50, 600);
    }

    protected void delay(int milliseconds) {
        try {
            // Zero or negative values return at once without sleeping.
            if (milliseconds > 0) {
                Thread.sleep(milliseconds);
            }
        } catch (InterruptedException e) {
            LOG.error("wait exception" + e);
            // Restores the interrupt flag so callers can still see it; the delay ends early.
            Thread.currentThread().interrupt();
        }
    }

    public void moduleMsgFilterDisabled(VehicleNetwork protocol, int moduleAddress)
        throws VehicleCommsException {
        // Skips the functional address as moduleMsgFilterEnabled does; errors are logged, not
        // thrown.
        if (FUNCTIONAL_NODE_ADDR != moduleAddress) {
            try {
                getCommObj(protocol).stopMessageFilter(protocol, moduleAddress);
            } catch (VehicleCommsException e) {
                LOG.error("moduleMsgFilterDisabled ", e);
            }
        }
    }

    protected void requestReadMsgUntilNoResponse(VehicleNetwork protocol, List<VehicleMessage> messages)
        throws VehicleCommsException {

        List<VehicleMessage> moreMessages;
        // Keeps reading with timeout 100 until a batch comes back empty and appends each batch to
        // the caller's list, so steady traffic keeps this loop running.
        do {
            moreMessages = flushIncomingMessages(protocol, 100, 100, 600);
            if (!moreMessages.isEmpty()) {
                messages.addAll(moreMessages);
                LOG.debug("flushIncomingMessages return data, Retry readmessage");
            }
        } while (!moreMessages.isEmpty()); // retry to read msg untill no more msg

    }

    public void executeAsync(Collection<? extends Callable<Void>> callables)
        throws InterruptedException, ExecutionException {
        ExecutorService executorService = null;

        List<BaseModule> modules = VirtualNetwork.getInstance().getModules();
        // The pool size follows the module count: with 4 modules and 10 callables, numThreads =
        // min(10, 4) = 4.
        if (!modules.isEmpty()) {
            maxThreads = modules.size();
        }

        try {
            // An interrupted thread or an empty collection runs nothing and returns normally.
            if (!Thread.currentThread().isInterrupted() && !callables.isEmpty()) {
                LOG.info("callable size:{}, allCMDTC:{}", callables.size(), this.getIsAllCmdtcs());
                LOG.info("Max number of threads: {}", maxThreads);
                int numThreads = Math.min(callables.size(), maxThreads);
                executorService = Executors.newFixedThreadPool(numThreads);
                this.executorServices.add(executorService);

                // invokeAll blocks until every callable finishes; get then rethrows the first
                // failure, in list order, as ExecutionException.
                List<Future<Void>> futuresResults = executorService.invokeAll(callables);
                for (Future<Void> future : futuresResults) {
                    future.get();
                }
                // Orderly shutdown and removal from the tracked list once every result has been
                // read.
                shutDownExecutor(false, executorService);
                executorService = null;
            } else {
                LOG.debug("executeAsync - Thread is not alive");
            }
        } catch (InterruptedException | ExecutionException ex) {
            // On failure or interrupt the pool is stopped at once with shutdownNow and removed
            // from the list, and the exception goes to the caller.
            shutDownExecutor(true, executorService);
            throw ex;
        }
    }

    /**
     * Shuts down each tracked pool and empties the list; a synchronizedList must be iterated under
     * its own lock.
     */
    protected void shutDownExecutor(boolean bNow) {
        synchronized (executorServices) {
            Iterator<ExecutorService> iterator = executorServices.iterator();
            while (iterator.hasNext()) {
                ExecutorService executorService = iterator.next();
                shutDown(bNow, executorService);
                iterator.remove();
            }
        }
    }

    /**
     * Affects only the given pool; null is ignored.
     */
    protected void shutDownExecutor(boolean bNow, ExecutorService executorService) {
        shutDown(bNow, executorService);
        if (null != executorService && executorServices.contains(executorService)) {
            executorServices.remove(executorService);
        }
    }

    /**
     * bNow true uses shutdownNow, which interrupts running tasks; false lets running and queued
     * tasks finish.
     */
    private void shutDown(boolean bNow, ExecutorService executorService) {
        if (null != executorService) {
            if (bNow) {
                executorService.shutdownNow();
            } else {
                executorService.shutdown();
            }
            LOG.debug("shutdown Executor " + executorService);
        }
    }

    /**
     * DOIP gets doipCommObj, which may be null; every other protocol gets commObj.
     */
    public VehicleComms getCommObj(VehicleNetwork protocol) {

        if(protocol == VehicleNetwork.DOIP)
            return this.doipCommObj;
        return this.commObj;
    }

    public Map<String, DSPTestResult> getTestResult() {
        return mTestResult;
    }

    /**
     * Logs ex, then rethrows its cause if that is a VehicleCommsException, or wraps it if the
     * cause message mentions DeviceConnectionException; any other exception returns normally and
     * the caller carries on.
     */
    void logAndTranslateCommsExceptions(Exception ex) throws VehicleCommsException {
        LOG.error(ex.getMessage(), ex);
        Throwable cause = ex.getCause();
        if (cause instanceof VehicleCommsException) {
            throw (VehicleCommsException) cause;
        } else if (null != cause && null != cause.getMessage() && cause.getMessage().contains("DeviceConnectionException")) {
            throw new VehicleCommsException(cause.getMessage(), ex);
        }
    }

    /**
     * Empties the result sets for strTest but keeps their keys; respondedModuleNodes is emptied
     * whatever the test, and the tester-present exception is reset if that singleton exists.
     */
    public void clear(String strTest) {
        if (mTestResult.containsKey(strTest)) {
            mTestResult.get(strTest).clear();
        }
        if (mNegTestResult.containsKey(strTest)) {
            mNegTestResult.get(strTest).clear();
        }

        respondedModuleNodes.clear();
        if (null != DspTesterPresent.getTesterPresentObject()) {
            (DspTesterPresent.getTesterPresentObject()).resetException();
        }
    }

    protected boolean checkModuleRespondNegative(int moduleAddr, String strTestID) {
        // An unknown test ID falls back to an empty set, so the result is false.
        Set<Integer> negRespondedModuleNodes = Collections.synchronizedSet(new HashSet<>());

        if (mNegTestResult.containsKey(strTestID)) {
            negRespondedModuleNodes = mNegTestResult.get(strTestID);
        }
        for (int nNegRespondModuleAddr : negRespondedModuleNodes) {
            if (nNegRespondModuleAddr == moduleAddr) {
                return true;
            }
        }
        return false;
    }

    protected boolean checkModuleResponded(int moduleAddr, boolean bNTResult) {
        // A module listed in respondedModuleNodes counts as responded whatever bNTResult is;
        // otherwise bNTResult is returned, except that true becomes false when the helper finds no
        // module at that address.
        for (int nRespondModuleAddr : respondedModuleNodes) {
            if (nRespondModuleAddr == moduleAddr) {
                return true;
            }
        }
        if (bNTResult && null == this.getRetrieveDTCServiceHelper().getModuleObject(moduleAddr)) {
            return false;
        }
        return bNTResult;
    }

    protected Subfield getSubField(SignalId signalId, int nodeAddress, String didSpec) {
        DataIdentifier did = null;
        Application application = VirtualNetworkHelper.getDidProviderObject().getCurrentApplication();
        // For the selftest application the DID is looked up by ID, spec and node address, and for
        // any other application by ID alone.
        if (VirtualNetworkHelper.getDidProviderObject().isSelfTesApp(application)) {
            did = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(signalId.getDidId(), didSpec, nodeAddress);
        } else {
            did = VirtualNetworkHelper.getDidProviderObject().getDidByAddress(signalId.getDidId());
        }
        if (null != did) {
            for (Subfield sf : did.getSubfields()) {
                // Returns the first subfield whose lsb and msb both match the signal ID, or null
                // when none matches or no DID is found.
                if (signalId.getLsb() == sf.getLsb() && signalId.getMsb() == sf.getMsb()) {
                    return sf;
                }
            }
        }
        return null;
    }

    protected Subfield getSubField(Signal signal, Application application) {
        return VirtualNetworkHelper.getDidProviderObject().getDidBySignal(signal, application);
    }

    protected Map<Signal, Subfield> getSubFields(List<Signal> signals, Application application) {
        return VirtualNetworkHelper.getDidProviderObject().getDidBySignals(signals, application);
    }

    public void addDTCs(String strTest, int moduleAddr, DiagnosticTroubleCode dtc) {

        // Creates the test's result entry on its first DTC; on the ConcurrentHashMap,
        // computeIfAbsent makes this creation atomic.
        mTestResult.computeIfAbsent(strTest, k -> new DSPTestResult()).addDTCs(moduleAddr, dtc);
    }

    public void addReadPIDData(DSPReadPIDData readPID) {

        lstReadPID.add(readPID);
    }

    public void clearReadPIDDataList() {
        lstReadPID.clear();
    }

    public String getLastUpdateTimeStamp() {
        return strLastUpdateTime;
    }

    /**
     * Static, so all instances share one timestamp.
     */
    protected static void setLastUpdatedTime(String str) {

        strLastUpdateTime = str;
    }

    public int getIntegerValueFromHexaByte(byte[] bHexaData) {

        String strRawVal = RetrieveDTCServiceHelper
            .byteArrayToHexString(bHexaData);
        // parseInt with radix 16 throws NumberFormatException for an empty string or a value above
        // Integer.MAX_VALUE, such as eight hex digits beginning with 8 or higher.
        return Integer.parseInt(strRawVal, 16);
    }

    public boolean getIsAllCmdtcs() {

        return isAllCmdtcs;
    }

    /**
     * Static flag, so a value set here is seen through every instance's getIsAllCmdtcs.
     */
    public static void setIsAllCmdtcs(boolean isAllcmdtc) {

        isAllCmdtcs = isAllcmdtc;
    }

    protected EnumeratedDidParameterDecoder getEnumDidParamDecoder() {
        return VirtualNetworkHelper.getDidProviderObject().getEnumDecoder();
    }

    public Map<Integer, DSPReadPIDData> getIOControlResult() {
        return iocontrolResult;
    }

    public void addIOControlResult(int didId, DSPReadPIDData response) {
        iocontrolResult.put(didId, response);
    }

    public void clearIOControlResults() {
        iocontrolResult.clear();
    }

    public VehicleManufacturer getVehicleManufacturerName() {
        CommandInvoker commandInvoker = (CommandInvoker)ServiceHelper.getService(CommandInvoker.class);
        // Queries the vehicle data through the command invoker on every call, with no caching.
        VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        return vehicleManufacturer.getVehicleManufacturer();
    }

    public int getFunctionalNodeAddress(VehicleNetwork protocol) throws VehicleCommsException
    {
        // DOIP gets 0xE400 and every other protocol gets 2015; nothing in this body throws.
        if(protocol == VehicleNetwork.DOIP)
            return DOIP_FUNCTIONAL_ADDRESS;
        return FUNCTIONAL_NODE_ADDR;
    }
}
