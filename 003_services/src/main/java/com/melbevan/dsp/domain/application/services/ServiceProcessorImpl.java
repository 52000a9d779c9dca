/*
 * Routes diagnostic requests to the service objects that carry them out, and keeps the result
 * collections those services fill. Most request methods first clear the result bucket of the base
 * class for their test ID, or a collection in the shared ServiceProcessorHelper, and then delegate
 * to a service. Each service is built on first use and cached, and most of them get the same
 * helper. Results are read back through getters that return the live collections, so callers run a
 * request method first and then its matching getter. One instance is shared process-wide through
 * getSingleton.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCodeFormatIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotInput;
import com.melbevan.dsp.domain.vehicle.services.DiagSessionInput;
import com.melbevan.dsp.domain.vehicle.services.DtcReadinessInput;
import com.melbevan.dsp.domain.vehicle.services.EXTDtcInput;
import com.melbevan.dsp.domain.vehicle.services.ExtDtcIdentificationInput;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.GenericNegResponse;
import com.melbevan.dsp.domain.vehicle.services.GenericRoutineInput;
import com.melbevan.dsp.domain.vehicle.services.IOControlServiceInput;
import com.melbevan.dsp.domain.vehicle.services.Mode2DTCInput;
import com.melbevan.dsp.domain.vehicle.services.OnDemandDTCInput;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.dsp.domain.vehicle.services.WriteMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.user.config.SignalId;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class ServiceProcessorImpl extends BaseServiceProcessor implements ServiceProcessor {

    /**
     * Starts at -1 and is put back to -1 before each on-demand DTC read, so any other value comes
     * only through setRoutineStatus after that read began.
     */
    private int routineStat = -1;
    /**
     * Static, so every instance and caller shares one list; a CopyOnWriteArrayList lets readers
     * iterate a snapshot while entries are added. It is emptied only by clearRealTimeCurrentData
     * and resetAllExistingData.
     */
    private static List<DSPReadPIDData> lstRealTimeCurrentReadPID = new CopyOnWriteArrayList<>();
    /**
     * Emptied by resetAllExistingData together with the other per-run collections.
     */
    private final List<RetrieveDTCInput> notRespondedModuleData = new ArrayList<>();
    /**
     * Assigned once by getSingleton and never reset, so the first comms object passed in stays
     * bound to the instance.
     */
    private static ServiceProcessorImpl instance = null;

    private boolean bNTKeyStatePassed = false;
    /**
     * Starts true and changes only through setModuleDownFlag.
     */
    private boolean bModuleDown = true;
    private String autoPopulateVin = null;
    
    /**
     * The setter swaps in the caller's map, and the getter hands out that same map, so changes
     * made by either side are seen by the other.
     */
    private Map<String, Integer> fuelTrimDatabyteBpidData = new HashMap<>();
   
    
    /**
     * Holds at most one service object per class, filled on first request by getService, so each
     * service keeps its own state across calls.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls still build a single instance; once it exists,
     * the comms argument of later calls is ignored.
     */
    public static synchronized ServiceProcessorImpl getSingleton(VehicleComms comms) {
        if (instance == null) {
            instance = new ServiceProcessorImpl(comms);
        }
        return instance;
    }

    /**
     * Builds the helper at once so that methods reading the serviceProcessorHelper field directly,
     * such as readJVDTCSnapShotsData and requestFreezeFrameData, never find it null.
     */
    private ServiceProcessorImpl(VehicleComms comms) {
        super(comms);
        getServiceProcessorHelper();
    }

    @Override
    public void setDoIPComms(VehicleComms doipCommObj) {
        // The DoIP comms is also handed to the tester-present instance obtained for the main comms
        // object.
        super.setDoIPComms(doipCommObj);
        DspTesterPresent.getInstance(commObj).setDoIPComms(doipCommObj);
    }

    @Override
    public ServiceProcessorHelper getServiceProcessorHelper() {
        if (serviceProcessorHelper == null) {
            serviceProcessorHelper = new ServiceProcessorHelper(this);
        }
        return serviceProcessorHelper;
    }

    @Override
    public void disconnectComms() throws VehicleCommsException {
            disconnectCommsObject();
    }

    @Override
    public void readDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        // Only the first element decides the mode, so a list whose first entry is historical files
        // every result under DSP_HISTORICAL; an empty list counts as non-historical and uses
        // DSP_CONTDTC.
        boolean bHistorical = !requestData.isEmpty() && requestData.get(0).isHistoricalDTCRequest();

        // To handle Fault history option
        String strTestID = bHistorical ? "DSP_HISTORICAL" : "DSP_CONTDTC";
        clear(strTestID);
        // The negative-response set is created only when the ID is absent after clear; it is
        // synchronized because the DTC handler adds modules that answered negatively to it.
        if (!mNegTestResult.containsKey(strTestID)) {
            mNegTestResult.put(strTestID, Collections.synchronizedSet(new HashSet<>()));
        }

        getDTCServiceHandler().readDiagnosticTroubleCodesPhysical(requestData);
    }

    public void readDTCFormatIdentifier(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        // Emptying the format-identifier map first leaves only this request's answers in it; the
        // functional variant below does the same.
        getServiceProcessorHelper().getDtcFormatIdentifierResponse().clear();
        getDTCFormatIdentifier().readDTCFormatIdentifierPhysical(requestData);
    }

    public void readDTCFormatIdentifierFunctional(FuncRetrieveDTCInput requestData) throws VehicleCommsException {
        getServiceProcessorHelper().getDtcFormatIdentifierResponse().clear();
        getDTCFormatIdentifier().readDTCFormatIdentifierFunctional(requestData);
    }

    public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(String strTest) {
        if (mTestResult.containsKey(strTest)) {
            return mTestResult.get(strTest).getDiagnosticTroubleCodes();
        } else {
            // A fresh empty list is returned and not stored, so adding to it has no effect on
            // later results.
            return new ArrayList<>();
        }
    }

    @Override
    public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(String strTest, int moduleAddr,
            VehicleNetwork vehicleNetwork) {
        if (mTestResult.containsKey(strTest)) {
            return mTestResult.get(strTest).getDiagnosticTroubleCodes(moduleAddr, vehicleNetwork);
        } else {
            return new ArrayList<>();
        }
    }

    public void readDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput request) throws VehicleCommsException {
        // The functional read always uses DSP_CONTDTC and never the historical ID. It also resets
        // the DTC total that readJVDTCSnapShotsData checks.
        clear("DSP_CONTDTC");
        getServiceProcessorHelper().resetTotalDTCs();
        getDTCServiceHandler().readDiagnosticTroubleCodesFunctional(request);
    }

    public void requestOBDFreezeFrameData(List<DTCSnapShotInput> requestData) throws VehicleCommsException {
        // Only the OBD freeze-frame path clears DSP_FREEZEFRAME; readDTCSnapShotsData below adds
        // to whatever is already stored.
        clear("DSP_FREEZEFRAME");
        getSnapshotDTCService().requestOBDFreezeFrameData(requestData);
    }

    public void readDTCSnapShotsData(List<DTCSnapShotInput> requestData) throws VehicleCommsException {
        getSnapshotDTCService().requestDTCSnapshotsData(requestData);
    }

    public void readJVDTCSnapShotsData(List<DTCSnapShotInput> requestData) throws VehicleCommsException {
        int totalDTCs = serviceProcessorHelper.getTotalDTCs();
        // The threshold is strictly greater than 100: a total of 100 still fetches snapshots,
        // while 101 skips them and only logs. The total comes from the helper and is reset by the
        // functional DTC read and by resetAllExistingData.
        if (totalDTCs > 100) {
            LOG.info("Total DTCs are over 100, skipping snapshots. Total DTCs: {}", totalDTCs);
        } else {
            LOG.info("Total DTCs: {}. Retrieving snapshots...", totalDTCs);
            getSnapshotDTCService().requestJVDTCSnapshotsData(requestData);
        }
    }

    public void readPermanentDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput request)
            throws VehicleCommsException {
        getDTCServiceHandler().readPermanentDiagnosticTroubleCodesFunctional(request);
    }

    public void readUDSPermanentDiagnosticTroubleCodes(FuncRetrieveDTCInput request) throws VehicleCommsException {
        getDTCServiceHandler().readUDSPermanentDiagnosticTroubleCodes(request);
    }

    public Boolean isModuleRespondNegative(int moduleAddr, VehicleNetwork vehicleNetwork, String strTestID) {
        return checkModuleRespondNegative(moduleAddr, vehicleNetwork, strTestID);
    }

    public Boolean isModuleResponded(int moduleAddr, VehicleNetwork vehicleNetwork, boolean bNTResult) {
        return checkModuleResponded(moduleAddr, vehicleNetwork, bNTResult);
    }

    public void readOnDemandDiagnosticTroubleCodes(List<OnDemandDTCInput> requestData) throws VehicleCommsException {
        // Clearing the result, the routine status and the last NRC before the read means
        // getRoutineStatus and the helper's last NRC afterwards describe only this run.
        clear("DSP_ONDEMAND");
        routineStat = -1;
        getServiceProcessorHelper().setLastNRC(null);
        getRoutineDTCService().readOnDemandDTC(requestData);
    }

    public HashMap<GenericRoutineInput, Boolean> readGenericRoutine(List<GenericRoutineInput> requestData) throws VehicleCommsException {
        // Earlier generic negative responses and the last NRC are dropped so that
        // readGenericNegResponse reports only this call; the returned map comes straight from the
        // routine service.
        getRoutineDTCService().clearGenericNegResponse();
        getServiceProcessorHelper().setLastNRC(null);
        return getRoutineDTCService().readGenericRoutine(requestData);
    }

    public void retryRoutineStartAndRequestRoutine(List<OnDemandDTCInput> requestData) throws VehicleCommsException {
        // Inputs are sent one at a time in list order; a VehicleCommsException on one entry stops
        // the rest.
        for (OnDemandDTCInput retDTCInput : requestData) {
            getRoutineDTCService().sendRoutineStartAndRequestRoutine(retDTCInput);
        }
    }

    public boolean verifyEnginePull(int moduleAddr, int routineNum, boolean bGDS, VehicleNetwork protocol)
            throws VehicleCommsException {
        return getRoutineDTCService().verifyEnginePull(moduleAddr, routineNum, bGDS, protocol);
    }

    public Void stopRoutine() throws VehicleCommsException {
        return getRoutineDTCService().stopRoutine();
    }
    
    public String readPIDvalue(int moduleAddr, VehicleNetwork protocol, int readPID) throws VehicleCommsException{
        // Builds a one-PID request in the GGDS category. readPIDByIdentifier empties lstReadPID
        // before filling it, so index 0 belongs to this request. If nothing was read the result is
        // null, and if several entries come back only the first converted value is returned.
        ReadMultiplePIDsInput request = new ReadMultiplePIDsInput(false);
        request.addReadPIDInputData(protocol, SpecificationCategory.GGDS, moduleAddr, readPID);
        readPIDByIdentifier(request);
        if (!lstReadPID.isEmpty()) {
            return lstReadPID.get(0).getConvertedValue();
        }
        return null;
    }

    public void sessionChangeFunctional(Boolean enterExtendedSession) {
        // The network is fixed to HS here and in changeDiagnosticSession, and the retry option is
        // always on.
        getSessionService().sessionChangeFuncWithRetryOption(enterExtendedSession, true, -1,
                VehicleNetwork.HS);
    }

    public void changeDiagnosticSession(DiagSessionInput diagSess) {
        getSessionService().changeDiagnosticSessionWithRetryOption(diagSess, VehicleNetwork.HS, true);
    }

    public void ecuResetFunctional() throws VehicleCommsException {
        getECUResetService().ecuResetFunctional();
    }

    public void ecuResetPhysical(VehicleNetwork protocol, int targetNodeAddress) {
        getECUResetService().ecuResetPhysical(protocol, targetNodeAddress);
    }

    public void setRoutineStatus(int stat) {
        routineStat = stat;
    }

    public int getRoutineStatus() {
        return routineStat;
    }

    public void setLastUpdateTimeStamp() {
        // The pattern gives the full month name, the day without padding, a two-digit 12-hour hour
        // and minute, and an AM/PM marker, in the default locale and time zone. The result is
        // stored statically in the base class, so all callers share it.
        DateFormat formatter = new SimpleDateFormat("MMMMMMMMMM d - hh:mm aaa");
        // Turning the millisecond count into a string and parsing it back yields the same long
        // value.
        long milliSeconds = Long.parseLong(String.valueOf(System.currentTimeMillis()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        BaseServiceProcessor.setLastUpdatedTime(formatter.format(calendar.getTime()));
    }

    public void clearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        // The physical clear resets DSP_CLEARDTC, but readMode4ClearDiagnosticTroubleCodes below
        // clears nothing before it runs.
        clear("DSP_CLEARDTC");
        getClearDtcService().clearDiagnosticTroubleCodes(requestData);
    }

    public void readMode4ClearDiagnosticTroubleCodes(List<RetrieveDTCInput> requestData) throws VehicleCommsException {
        getClearDtcService().readMode4ClearDiagnosticTroubleCodes(requestData);
    }

    private <T> T getService(Class<T> clazz, Supplier<T> creator) {
        // computeIfAbsent calls the creator only when no entry exists, and clazz.cast checks the
        // stored type. Creators must not call getService themselves, because
        // HashMap.computeIfAbsent throws ConcurrentModificationException if the mapping function
        // changes the map. A creator that returns null stores nothing and yields null.
        return clazz.cast(services.computeIfAbsent(clazz, k -> creator.get()));
    }

    public ClearDTCService getClearDtcService() {
        // ClearDTCService, RoutineDTCService, SnapshotDTCService and DTCFormatIdentifier are built
        // without the helper; the other services here receive the shared helper.
        return getService(ClearDTCService.class, ClearDTCService::new);
    }

    public RoutineDTCService getRoutineDTCService() {
       return getService(RoutineDTCService.class, RoutineDTCService::new);
    }

    private DTCServiceHandler getDTCServiceHandler() {
        return getService(DTCServiceHandler.class, () -> new DTCServiceHandler(getServiceProcessorHelper()));
    }
    
    private DIDServiceHandler getDIDServiceHandler() {
        return getService(DIDServiceHandler.class, () -> new DIDServiceHandler(getServiceProcessorHelper()));
    }

    public SessionService getSessionService() {
       return getService(SessionService.class, () -> new SessionService(getServiceProcessorHelper()));
    }

    public Mode2Service getMode2Service() {
        return getService(Mode2Service.class, () -> new Mode2Service(getServiceProcessorHelper()));
    }

    private ECUResetService getECUResetService() {
        return getService(ECUResetService.class, () -> new ECUResetService(getServiceProcessorHelper()));
    }

    private SecurityAccessService getSecurityAccessService() {
        return getService(SecurityAccessService.class, () -> new SecurityAccessService(getServiceProcessorHelper()));
    }

    private IOControlService getIOControlService() {
        return getService(IOControlService.class, () -> new IOControlService(getServiceProcessorHelper()));
    }

    private SnapshotDTCService getSnapshotDTCService() {
        return getService(SnapshotDTCService.class, SnapshotDTCService::new);
    }

    private DTCFormatIdentifier getDTCFormatIdentifier() {
        return getService(DTCFormatIdentifier.class, DTCFormatIdentifier::new);
    }

    private ExtendedDataDTCService getExtendedDataDTCService() {
        return getService(ExtendedDataDTCService.class, () -> new ExtendedDataDTCService(getServiceProcessorHelper()));
    }

    public void clearAllDiagnosticTroubleCodesFunctional(FuncRetrieveDTCInput request) throws VehicleCommsException {
        // Both functional clear paths reset DSP_CLEARDTC, whereas readMode4AdditionalCall adds to
        // the results already stored.
        clear("DSP_CLEARDTC");
        getClearDtcService().clearDtcsFunctional(request);
    }

    public void readMode4ClearDTCFunctional(FuncRetrieveDTCInput request) throws VehicleCommsException {
        clear("DSP_CLEARDTC");
        getClearDtcService().readMode4Functional(request);
    }

    public void readMode4AdditionalCall(FuncRetrieveDTCInput request) throws VehicleCommsException {
        getClearDtcService().readMode4AdditionalCall(request);
    }

    public Set<Map.Entry<Integer, VehicleNetwork>> getRespondedModuleNodes() {
        // Returns the base class's live set, not a copy.
        return respondedModuleNodes;
    }

    @Override
    public void readPIDByIdentifier(ReadMultiplePIDsInput request) throws VehicleCommsException {
        // Emptying lstReadPID first is what lets getReadPIDData and readPIDvalue treat its
        // contents as this request's answers.
        clearReadPIDDataList();
        getDIDServiceHandler().executeReadPIDByIdentifier(request);
    }

    @Override
    public List<DSPReadPIDData> getReadPIDData() {
        return lstReadPID;
    }

    public void readMode2DiagnosticTroubleCodes(List<Mode2DTCInput> requestData) throws VehicleCommsException {
        clear("DSP_MODE2");
        getMode2Service().readMode2DTC(requestData);
    }

    public void requestFreezeFrameData(boolean request) {
        serviceProcessorHelper.requestFreezeFrameData(request);
    }

    public Subfield getSignalSubfield(SignalId signalId) {
        // Node address 0 and a null DID spec are the defaults used when no node or spec is given.
        return getSubField(signalId, 0, null);
    }

    public Subfield getSignalSubfield(SignalId signalId, int nodeAddress, String didSpec) {
        return getSubField(signalId, nodeAddress, didSpec);
    }

    public Subfield getSignalSubfield(Signal signal, Application application) {
        return getSubField(signal, application);
    }

    public Map<Signal, Subfield> getSignalsSubFields(List<Signal> signals, Application application) {
        return getSubFields(signals, application);
    }

    public boolean isNTKeyStatePassed() {
        return bNTKeyStatePassed;
    }

    @Override
    public void setNTKeyStatePassedFlag(boolean bKeyONPassed) {
        bNTKeyStatePassed = bKeyONPassed;
    }

    public boolean isModuleDown() {
        return bModuleDown;
    }

    public void setModuleDownFlag(boolean bflag) {
        bModuleDown = bflag;
    }

    /**
     * This empties the result, response and PID collections, including the shared static real-time
     * list, and resets the DTC count. The key-state and module-down flags, the routine status, the
     * VIN and the fuel-trim map are left as they are.
     */
    public void resetAllExistingData() {
        mTestResult.clear();
        respondedModuleNodes.clear();
        notRespondedModuleData.clear();
        lstReadPID.clear();
        lstRealTimeCurrentReadPID.clear();
        mNegTestResult.clear();
        getServiceProcessorHelper().getModuleNegResponseCode().clear();
        getServiceProcessorHelper().resetTotalDTCs();
    }

    public void readRealTimeCurrent(ReadMultiplePIDsInput request) throws VehicleCommsException {
        // This empties lstReadPID, not the real-time list that getRealTimeCurrentData returns.
        lstReadPID.clear();
        getDIDServiceHandler().readRealTimeCurrent(request);
    }

    public List<DSPReadPIDData> getRealTimeCurrentData() {
        return lstRealTimeCurrentReadPID;
    }

    public void clearRealTimeCurrentData() {
        lstRealTimeCurrentReadPID.clear();
    }

    public String getAutoPopulateVin() {
        return autoPopulateVin;
    }

    public void setAutoPopulateVin(String autoPopulateVin) {
        this.autoPopulateVin = autoPopulateVin;
    }

    public void stopAllProcess() {
        // Tester-present is stopped for both the main and the DoIP comms, and then the executor of
        // the base class is shut down.
        DspTesterPresent.getInstance(commObj).stopAllTesterPresent();
        DspTesterPresent.getInstance(getDoIPComms()).stopAllTesterPresent();
        shutDownExecutor(true);
    }

    public void requestIOControl(IOControlServiceInput iocontrolInput) throws VehicleCommsException {
        // Earlier IO control results are cleared so that only this request's outcome remains.
        clearIOControlResults();
        getIOControlService().requestIOControl(iocontrolInput);
    }

    public String requestSecurityAccess(SecurityAccesssInput securityInput) throws VehicleCommsException {
        return getSecurityAccessService().requestSecurityAccess(securityInput);
    }

    public int getStartRoutineCount() {
        return getRoutineDTCService().getRoutineStartCount();
    }

    public Map<String, Set<Map.Entry<Integer, VehicleNetwork>>> getNegativeRespondedModules() {
        // Returns the live map, keyed by test ID such as DSP_CONTDTC, that the DTC reads fill with
        // modules that answered negatively.
        return mNegTestResult;
    }

    public List<GenericNegResponse> readGenericNegResponse() {
        return getRoutineDTCService().getGenericNegResponse();
    }

    public boolean getMode2Started() {
        return getMode2Service().getMode2Started();
    }

    public EnumeratedDidParameterDecoder getEnumDecoder() {
        return  getEnumDidParamDecoder();
    }

    public Map<String, Integer> getFuelTrimDatabyteBpidData() {
        return fuelTrimDatabyteBpidData;
    }
    
    public void setFuelTrimDatabyteBpidData(Map<String, Integer> fuelTrimDatabyteBpidData) {
        this.fuelTrimDatabyteBpidData = fuelTrimDatabyteBpidData;
    }

    @Override
    public void createVirtualNetworkInstance() {
        // A network is built only when none exists. If TopologyDataException is thrown it is
        // logged and swallowed, and the next call checks again; any other exception propagates to
        // the caller.
        if (VirtualNetwork.getInstance() == null) {
            try {
                CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
                VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
                // The manufacturer is set on the comms object before the network is built from the
                // same vehicle data, using both the main and the DoIP comms.
                commObj.setVehicleManufacturer(vehicleData.getVehicleManufacturer());
                VirtualNetworkHelper.buildVirtualNetwork(vehicleData, commObj, super.getDoIPComms(), commandInvoker,
                        true);
            } catch (TopologyDataException e) {
                LOG.error("Exception is ", e);
            }
        }
    }
    public void readEXTDiagnosticTroubleCodes(EXTDtcInput reqData) throws VehicleCommsException{
        getExtendedDataDTCService().readEXTDiagnosticTroubleCodes(reqData);
    }

    public void readDtcExtendedDataIdentification(ExtDtcIdentificationInput reqData) throws VehicleCommsException {
        getExtendedDataDTCService().readDtcExtendedDataIdentification(reqData);
    }

    public void reportDtcByReadinessGroupIdentifier(DtcReadinessInput reqData) throws VehicleCommsException {
        getExtendedDataDTCService().reportDtcByReadinessGroupIdentifier(reqData);
    }

    public void readExtendedDataDTCforVW(List<EXTDtcInput> extInput) throws VehicleCommsException {
        // Only this VW-specific path empties the helper's extended-data map first; the other
        // extended-data reads add to it.
        getServiceProcessorHelper().getExtendedDataRespones().clear();
        getExtendedDataDTCService().readExtendedDataDTCforVW(extInput);
    }
    public void writePidByIdentifier(WriteMultiplePIDsInput request) throws VehicleCommsException {
		getDIDServiceHandler().writePidByIdentifier(request);
    }
    public List<Integer> getErrorPIDData() {
        // The error list belongs to the DID handler, so it reflects that handler's earlier read
        // and write calls.
        return getDIDServiceHandler().getErrorPIDData();
    }

    public Set<Map.Entry<Integer, VehicleNetwork>> getMode4Response() {
        // Calling this or any other service-backed getter before a request builds the service,
        // which then returns its freshly built state.
        return getClearDtcService().getMode4Response();
    }

    public Map<DiagnosticTroubleCode, byte[]> getExtendedDataRespones() {
        return getServiceProcessorHelper().getExtendedDataRespones();
    }

    public Map<Integer, DiagnosticTroubleCodeFormatIdentifier> getDtcFormatIdentifierResponse() {
        return getServiceProcessorHelper().getDtcFormatIdentifierResponse();
    }

    public Set<Map.Entry<Integer, VehicleNetwork>> getClearDTCnegResponse() {
        return getClearDtcService().getClearDTCnegResponse();
    }

    public boolean getIsOBDFreezeFrame() {
        return getSnapshotDTCService().getIsOBDFreezeFrame();
    }

    public Map<Integer, NegativeResponseCode> getModuleNegResponseCode(){
        // Returns the helper's live map, which resetAllExistingData empties.
        return getServiceProcessorHelper().getModuleNegResponseCode();
    }
}
