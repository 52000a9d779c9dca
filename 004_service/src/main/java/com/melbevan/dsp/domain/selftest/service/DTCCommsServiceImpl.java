package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotDIDInfo;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotData;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrievePermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveUDSPermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.SelftestService;
import com.melbevan.etis.vehicle.beans.evis.DTC;
import com.melbevan.etis.vehicle.beans.evis.DTCList;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.etis.vehicle.beans.evis.ProtocolType;
import com.melbevan.etis.vehicle.beans.evis.Snapshot;
import com.melbevan.etis.vehicle.beans.evis.SnapshotList;
import com.melbevan.etis.vehicle.beans.evis.SnapshotPID;
import com.melbevan.etis.vehicle.beans.evis.SnapshotPIDList;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.api.complextool.command.GetModuleForComplexTool;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.comms.DTCCommsService;
import com.melbevan.otx.services.vehicle.comms.exception.DTCCommsServiceException;
import com.melbevan.otx.services.vehicle.comms.model.DTCTestType;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton whose service, invoker, network and module-list fields hold per-call state. They are
 * set at the start of readAllCMDTCs or readModuleDTCs and cleared in finally, so the private
 * helpers work only inside one of those calls, and two calls must not overlap.
 */
public class DTCCommsServiceImpl implements DTCCommsService {
    public static final Logger LOG = LoggerFactory.getLogger(DTCCommsServiceImpl.class);
    private SelftestService selftestService;
    private CommandInvoker commandInvoker;
    private VirtualNetwork virtualNWInstance;
    private final List<BaseModule> obdUDSModules = new ArrayList<BaseModule>();
    private final List<BaseModule> legacyOBDModules = new ArrayList<BaseModule>();
    private static final String SNAPSHOT_FIRST_EVENT = "selftest.snapshot.first.event";
    private static final String SNAPSHOT_LAST_EVENT = "selftest.snapshot.last.event";
    private static DTCCommsServiceImpl instance = null;
    static final int KOEO_KOER_RPM_VAL = 5;

    private  DTCCommsServiceImpl(){

    }

    public static synchronized DTCCommsServiceImpl getSingleton() {
        if (instance == null) {
            instance = new DTCCommsServiceImpl();
        }
        return instance;
    }


    @Override
    public DTCList readAllCMDTCs(boolean includeSnapshots) throws DTCCommsServiceException {
        selftestService = ServiceHelper.getService(SelftestService.class);
        commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        DTCList dtcList = new DTCList();
        // Order matters here. Module DTC lists are cleared first so the duplicate check in
        // addNewDTCIntoModule sees only this run's codes. The functional read runs before the
        // historical read, so a code reported by both is listed once, as the functional read
        // reported it. determineModules must fill the module lists before the permanent reads, and
        // snapshots come last because they use the DTCs already stored on modules and in dtcList.
        try {
            selftestService.createVirtualNetworkInstance();
            virtualNWInstance = VirtualNetwork.getInstance();
            selftestService.setNTKeyStatePassedFlag(true);
           //clearing existing dtc's
            clearExistingDTC();

            //Execute Functional GDS DTC request
            readAllDtcFunctional(dtcList);
            //Execute Physical GDS Historical DTC request
            readHistoricalDTCPhysical(dtcList);



            determineModules();

            //Execute Functional GDS ModeA DTC request -- sending modeA request to legacy obd modules
            readPermanentDtcFunctional(dtcList);

            //Execute Functional GGDS ModeA DTC request -- sending UdSmodeA request to only obd-on-uds modules.
            readUDSPermanentDtcFunctional(dtcList);

            //Execute DTC Snapshot request
            if(includeSnapshots){readDtcSnapshotData(dtcList);}

        }catch (VehicleCommsException e)
        {
            LOG.error("Error retrieving DTCs from service", e);
            throw new DTCCommsServiceException("Error retrieving DTCs from service", e);
        } catch (Exception ex) {
            LOG.error("Unexpected error in readAllCMDTCs", ex);
            throw new DTCCommsServiceException("Unexpected error in readAllCMDTCs", ex);
        }
        finally {
            // An exception thrown from here replaces any exception already thrown from the try
            // block, so a disconnect failure hides the original error.
            try {
                legacyOBDModules.clear();
                obdUDSModules.clear();
                selftestService.setNTKeyStatePassedFlag(false);
                selftestService.disconnectComms();
                selftestService = null;
                commandInvoker = null;
                virtualNWInstance = null;
            } catch (VehicleCommsException e) {
                LOG.error("Failed to disconnect comms ", e);
                throw new DTCCommsServiceException("Failed to disconnect comms ", e);
            }
        }
        return dtcList;
    }


    @Override
    public DTCList readModuleDTCs(int nodeAddress, DTCTestType dtcTestType, boolean includeSnapshots) throws DTCCommsServiceException {
        selftestService = ServiceHelper.getService(SelftestService.class);
        commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        DTCList dtcList = new DTCList();
        try {
            selftestService.createVirtualNetworkInstance();
            virtualNWInstance = VirtualNetwork.getInstance();
            selftestService.setNTKeyStatePassedFlag(true);

            BaseModule baseModule = virtualNWInstance.getModule(nodeAddress);
            if (baseModule != null) {
                // Cleared so the HISTORICAL duplicate check compares only against codes read in
                // this call.
                baseModule.getDiagnosticTroubleCodes().clear();
                Module module = getModule(nodeAddress);
                if (module != null) {
                   // KOER and KOEO first gate on RPM (and on ignition for KOEO). Every other test
                   // type reads directly. When the module is unknown to the network or to the
                   // complex tool, an empty list is returned without error.
                   switch (dtcTestType) {
                       case KOER :
                           processKOER(dtcList,module,baseModule, dtcTestType);
                           break;
                       case KOEO:
                           processKOEO(dtcList,module,baseModule, dtcTestType);
                           break;
                       default:
                           processCMDTCS(dtcList,module,baseModule, dtcTestType);
                   }

                }
            }

        } //End try block
        catch (Exception ex) {
            LOG.error("Error in readModuleDTCs", ex);
            throw new DTCCommsServiceException("Error in readModuleDTCs: " + ex.getMessage(), ex);
        }

        finally {
            try {

                selftestService.setNTKeyStatePassedFlag(false);
                selftestService.disconnectComms();
                if (virtualNWInstance != null) {
                    virtualNWInstance.resetData();
                }
                // processCMDTCS adds modules to these lists for MODEA without clearing them, so
                // they are emptied here to keep them from leaking into the next call.
                legacyOBDModules.clear();
                obdUDSModules.clear();
                selftestService = null;
                commandInvoker = null;
                virtualNWInstance = null;
            } catch (VehicleCommsException e) {
                LOG.error("Failed to disconnect comms ", e);
                throw new DTCCommsServiceException("Failed to disconnect comms ", e);
            }
        }
        return dtcList;
    } //End readModuleDTCs()

    // Continuous, historical, legacy (MODEA), and UDS MODEA data-flow
    private void processCMDTCS(final DTCList dtcList, final Module module, final BaseModule baseModule, DTCTestType dtcTestType) {
        // Tests run in the order the MML parameter lists them. CONT adds every code, while
        // HISTORICAL skips codes the module already holds, so "CONT~HISTORICAL" drops historical
        // duplicates of continuous codes.
        List<String> testList = getValidListOfTests(module, dtcTestType.name());
        testList.stream()
            .filter(Objects::nonNull)
            .map(String::toUpperCase)
            .forEach(testVal -> {
                switch(testVal) {
                    case "CONT", "HISTORICAL":
                        boolean isHistorical = testVal.equals("HISTORICAL");
                        final String dspType = isHistorical ? "DSP_HISTORICAL" : "DSP_CONTDTC";
                        List<RetrieveDTCInput> dtcInput = new ArrayList<RetrieveDTCInput>();
                        dtcInput.add(getDTCInputRequest(module.getNodeAddress(),baseModule, isHistorical));
                        try{
                            selftestService.readDiagnosticTroubleCodes(dtcInput);
                            List<DiagnosticTroubleCode> dtcs = selftestService.getDiagnosticTroubleCodes(dspType, module.getNodeAddress());
                            if (isHistorical) {
                                addNewDTCIntoModule(dtcs, baseModule, dtcList);
                            }else {
                                getModuleDTCList(dtcList, dtcs, baseModule);
                            }
                        } catch(VehicleCommsException e) {
                            // The exception is thrown inside forEach, so it is unchecked. It stops
                            // the remaining tests and reaches the caller's catch.
                            LOG.error("Error while reading {} DTCs for module {}", new Object[] {testVal, module.getAcronym(), e});
                            throw new DTCCommsServiceException(String.format("Error while reading %s DTCs for module %s", testVal, module.getAcronym()), e);
                        }
                        break;
                    case "MODEA":
                        try{
                            if (virtualNWInstance.isObdOnUdsModule(module.getNodeAddress())) {
                                // The module is appended and the whole list is then sent, so the
                                // functional request covers every module added in this call.
                                obdUDSModules.add(baseModule);
                                readUDSPermanentDtcFunctional(dtcList);
                            } else {
                                legacyOBDModules.add(baseModule);
                                readPermanentDtcFunctional(dtcList);
                            }
                        }catch(VehicleCommsException e) {
                            LOG.error("Error while reading MODEA DTCs for module {}",module.getAcronym(), e);
                            throw new DTCCommsServiceException("Error while reading MODEA DTCs", e);
                        }
                        break;
                    default:
                        LOG.debug("Skipping unrecognized test type: {}", testVal);
                }
            });
    }

    //Key On Engine Off service
    private void processKOEO(final DTCList dtcList, final Module module, final BaseModule baseModule, DTCTestType dtcTestType) {
        // 1. Read the RPM PID value and validate
        int rpmLevel = getRPMLevel(selftestService);
        // Both bounds are inclusive. 0 to 5 passes, while -1 (no reading) and 6 fail before any
        // ignition read is sent.
        if (rpmLevel <= KOEO_KOER_RPM_VAL && rpmLevel >= 0) {
            // 2. Validate the Ignition PID value
            if (readIgnitionPidData()) {
                // 3. Only proceed to processCMDTCS if rpmLevel validation and
                // readDIDdata passed
                processCMDTCS(dtcList, module, baseModule, dtcTestType);
            } else {
                // 4. Fail if readDIDdata data checks failed
                throw new DTCCommsServiceException(
                        "Unable to read ignition PID data");
            }
        }
        else
        {
            throw new DTCCommsServiceException(String.format("RPM level %d is not within the expected range of 0–%d", rpmLevel, KOEO_KOER_RPM_VAL));
        }
    } //END - processKOEO

    //Key On Engine Running service
    private void processKOER(final DTCList dtcList, final Module module, final BaseModule baseModule, DTCTestType dtcTestType) {
        // 1. Read the PID value and validate
        int rpmLevel = getRPMLevel(selftestService);
        // Strictly above 5. A reading of exactly 5 is treated as engine off and rejected.
        if(rpmLevel > KOEO_KOER_RPM_VAL) {
            processCMDTCS(dtcList,module,baseModule, dtcTestType);
        }
        else
        {
            throw new DTCCommsServiceException(String.format("RPM level %d is below required minimum of %d", rpmLevel, KOEO_KOER_RPM_VAL));
        }
    }

    public RetrieveDTCInput getDTCInputRequest(int moduleAddr, BaseModule baseModule, boolean bHistoryData){
        return new RetrieveDTCInput(moduleAddr, baseModule.getNetworkProtocol(), baseModule instanceof GgdsModule, bHistoryData);

    }

    /**
     * This method will send the Functional Read DTC request
     *
     * @param dtcList all dtc's
     * @throws VehicleCommsException VehicleCommsException
     */
    private void readAllDtcFunctional(DTCList dtcList) throws VehicleCommsException {
        //Send Functional DTC request to all modules that are part of SUT.
        List<BaseModule> allModules = virtualNWInstance.getModules();
        final FuncRetrieveDTCCommand retDTCcmd = new FuncRetrieveDTCCommand();
        for (BaseModule module : allModules) {
            retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), module.getAddress(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
        }
        // One functional request for all modules. The spec sent for each module follows its class:
        // GgdsModule means GGDS, otherwise GDS.
        final List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);

        getDTCList(dtcList, dtcs);

    }

    /**
     * This method will send the Physical Historical DTC request to PCM
     *
     * @param dtcList all dtc's
     * @throws VehicleCommsException VehicleCommsException
     */
    private void readHistoricalDTCPhysical(DTCList dtcList) throws VehicleCommsException {
        //Execute Physical GDS Historical DTC request to PCM ONLY
        final RetrieveDTCCommand retDTCcmd = new RetrieveDTCCommand();
        retDTCcmd.setbHistoricalDTC(true);
        // Without a PCM the command is still invoked with no modules, and its result is discarded.
        BaseModule pcmModule = virtualNWInstance.getModule(virtualNWInstance.getPCMNodeAddress());
        if (null != pcmModule) {
            retDTCcmd.addModuleForDTCRequest(pcmModule.getAddress(), pcmModule.getNetworkProtocol(), pcmModule instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, true);
        }
        final List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        if (null != pcmModule) {
            addNewDTCIntoModule(dtcs, pcmModule, dtcList);
        }
    }

    /**
     * This method will send the Functional Read Permanent DTC request
     * @param dtcList    all dtc's
     * @throws VehicleCommsException  VehicleCommsException
     */
    private void readPermanentDtcFunctional(DTCList dtcList) throws VehicleCommsException {
        //Send  Functional MODE-A GDS DTC request ONLY to legacy obd modules on the HS network.
        final FuncRetrievePermanentDTCCommand retDTCcmd = new FuncRetrievePermanentDTCCommand();
        // Only HS modules are addressed, via their OBD address. The request is still sent when no
        // module qualifies.
        for (BaseModule module : legacyOBDModules) {
            if (module.getNetworkProtocol() == VehicleNetwork.HS) {
                int moduleAddr = virtualNWInstance.getobdAddress(module.getAddress());
                retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), moduleAddr, module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
            }
        }
        final List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        getDTCList(dtcList, dtcs);
    }

    /**
     * This method will send the Functional Read UDS Permanent DTC request
     *
     * @param dtcList all dtc's
     * @throws VehicleCommsException VehicleCommsException
     */
    private void readUDSPermanentDtcFunctional(DTCList dtcList) throws VehicleCommsException {
        //Send Functional UDS MODE-A DTC request ONLY to GGDS obd-on-uds modules on the HS network.
        final RetrieveUDSPermanentDTCCommand retDTCcmd = new RetrieveUDSPermanentDTCCommand();
        for (BaseModule module : obdUDSModules) {
            // UDS MODE-A additionally requires the module's spec to be GGDS.
            if (module.getNetworkProtocol() == VehicleNetwork.HS && module.getSpec().equals(SpecificationCategory.GGDS)) {
                int moduleAddr = virtualNWInstance.getobdAddress(module.getAddress());
                retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), moduleAddr, module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
            }
        }
        final List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        getDTCList(dtcList, dtcs);
    }

    /**
     * This method does the DTC Snapshot request
     *
     * @param dtcList all dtc's
     * @throws VehicleCommsException  VehicleCommsException
     */
    private void readDtcSnapshotData(DTCList dtcList) throws VehicleCommsException {
        final List<BaseModule> allModules = virtualNWInstance.getModules();
        DTCSnapShotCommand snapshotCmd = new DTCSnapShotCommand();
        VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
        for (BaseModule module : allModules){
            for (DiagnosticTroubleCode dtcObj : module.getDiagnosticTroubleCodes()) {
                byte[] dtcVal = dtcObj.getValue();
                // A snapshot request needs the first three bytes of the code. Shorter codes are
                // skipped.
                if(dtcVal.length > 2)
                {
                    // Snapshot requests take the VW flag from the vehicle manufacturer.
                    snapshotCmd.addModuleForDTCRequest(module.getAddress(), module.getNetworkProtocol(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, dtcVal[0], dtcVal[1], dtcVal[2],vehicleData != null && VehicleManufacturer.VW.equals(vehicleData.getVehicleManufacturer()));
                }
            }

        }
        final List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(snapshotCmd);
        addSnapShotDTCDataIntoDTCList(dtcs, dtcList, vehicleData);
    }

    public void determineModules() {
        legacyOBDModules.clear();
        obdUDSModules.clear();
        // Classification is rebuilt on every call, so modules classified in a previous run do not
        // carry over.
        virtualNWInstance.resetData();
        // Without vehicle data, or for makers other than Ford and Lincoln, every module is treated
        // as legacy and receives the MODE-A request when it is on HS.
        VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
        // 1. Determine if we need to classify the modules as obd or legacy modules
        if (null != vehicleData && (VehicleManufacturer.FORD == vehicleData.getVehicleManufacturer()
                || VehicleManufacturer.LINCOLN == vehicleData.getVehicleManufacturer())) {
            // A failure part way through is only logged. Modules already classified stay in their
            // lists, and the rest appear in neither.
            try {
                identifyObdModules(virtualNWInstance.getModules());
            } catch (Exception e) {
                LOG.error("Exception occurred during OBD module classification: ", e);
            }
        }
        else
        {
            //Else include all modules in legacyOBDModules list.
            legacyOBDModules.addAll(virtualNWInstance.getModules());
        }
    }

    /**
     * This function is to Identify the uds obd modules
     *
     * @param  respondingModules module list which responded to network management
     */
    private void identifyObdModules(final List<BaseModule> respondingModules) {
        for (BaseModule baseModule : respondingModules) {
            if (virtualNWInstance.isObdOnUdsModule(baseModule.getAddress())) {
                obdUDSModules.add(baseModule);
            } else {
                legacyOBDModules.add(baseModule);
            }
        }
    }


    /**
     * Loops through the complete list of DTC's received from Modules.
     *Also checks whether DTC already exist or not
     * @param dtcs    all dtc's from service
     * @param module Module under test
     * @param dtcList Object where all the matching DTC's to the requested module will be added
     */
    private void addNewDTCIntoModule(List<DiagnosticTroubleCode> dtcs, BaseModule module, DTCList dtcList) {
        for (DiagnosticTroubleCode dspDTC : dtcs) {
            if(dspDTC.getModuleAddress() == module.getAddress()) {
                boolean bDTCAlreadyExist = false;
                List<DiagnosticTroubleCode> moduleExistingDTCs = module.getDiagnosticTroubleCodes();
                for(DiagnosticTroubleCode moduleDtcObj : moduleExistingDTCs){
                    // Case-insensitive match on the code string, so "p0420" and "P0420" count as
                    // the same code. Repeats within dtcs are also dropped, because the first copy
                    // is added to the module before the next one is checked.
                    if(moduleDtcObj.getCodeAsString().compareToIgnoreCase(dspDTC.getCodeAsString()) == 0){
                        bDTCAlreadyExist = true;
                        break;
                    }
                }
                if(!bDTCAlreadyExist) {
                    module.addDiagnosticTroubleCode(dspDTC);
                    setDTC(module, dtcList, dspDTC);
                }
            }
        }
    }

    /**
     *  Adding Snap shot data
     * @param dtcs    all dtc's from service
     * @param dtcList     Object where all the matching DTC's will be added
     * @param vehicleData Vehicle data object to check the manufacturer to set the snapshot event type
     */
    private void addSnapShotDTCDataIntoDTCList(final List<DiagnosticTroubleCode> dtcs, final DTCList dtcList, VehicleData vehicleData) {
        for (DTC dtc : dtcList.getDTCs()) {
            // Node addresses are stored as decimal strings by setDTC, so parsing them back yields
            // the module address used for matching.
            int nodeAddress = Integer.parseInt(dtc.getNodeAddress());
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                if(dtcObj.getModuleAddress() == nodeAddress)
                {
                    addSnapShotData(dtcObj, dtc, vehicleData);
                }
            }
        }
    }


    /**
     *  Adding Snap shot data for CM DTC and Historical DTC
     * @param dtcObj  DTC object from snapshot dtc list
     * @param dtc     DTC response object whcih is already added into the DTC list
     * @param vehicleData Vehicle data object to check the manufacturer to set the snapshot event type
     */

    private void addSnapShotData(DiagnosticTroubleCode dtcObj, DTC dtc, VehicleData vehicleData) {
        //Set snapshot data for CM DTC and Historical DTC
        if (dtc.getDtcType().equals(DTCType.CMDTC) || dtc.getDtcType().equals(DTCType.HISTORICAL)) {
            SnapshotPID snapshotPID;
            SnapshotPIDList pidList;

            //Perform string trimming and getting upper case to make sure that tool response values match with MML response values
            final String failureType = dtcObj.getFailureType().trim().toUpperCase(Locale.ENGLISH);
            final String statusByte = dtcObj.getStatusCode().trim().toUpperCase(Locale.ENGLISH);
            // A snapshot attaches only when id, status byte and failure type all agree. When
            // several responses match the same DTC, each one replaces the list set by the one
            // before.
            if(dtc.getDTCId().equalsIgnoreCase(dtcObj.getDtcId())
                    && dtc.getDTCStatusBit().equals(statusByte)
                    && dtc.getDTCFailureType().equals(failureType)) {
                //update snapshot PID names and data converted using modular data object
                SnapshotList snapshotList = new SnapshotList();
                List<String> snapshotEventList = new ArrayList<String>();
                for (DSPSnapShotData modSnapData : dtcObj.getSnapShotList()) {
                    if (isDuplicateSnapshot(snapshotEventList, modSnapData, false))
                    {
                        continue;
                    }
                    String event = modSnapData.isFirstEventData() ? SNAPSHOT_FIRST_EVENT : SNAPSHOT_LAST_EVENT;
                    // Only JMC shows the mapped event type. Other makes show only first or last
                    // event.
                    if(vehicleData != null && VehicleManufacturer.JMC.equals(vehicleData.getVehicleManufacturer()))
                    {
                        event = setSnapshotEventType(modSnapData.getEventType());
                    }
                    Snapshot snapshot = new Snapshot(event, modSnapData.getRawData());
                    pidList = new SnapshotPIDList();
                    for (DSPSnapShotDIDInfo modDIDInfo : modSnapData.getSnapShotDIDList()) {
                        snapshotPID = new SnapshotPID(modDIDInfo.getDIDName(), modDIDInfo.getConvertedData(), modDIDInfo.getUnitString(), Integer.toHexString(modDIDInfo.getDIDId()));
                        pidList.getSnapshotPIDs().add(snapshotPID);
                    }
                    snapshot.setSnapshotPIDList(pidList);
                    snapshotList.getSnapshots().add(snapshot);
                }
                dtc.setSnapshotList(snapshotList);
            }
        }
    }

    /**
     * Converts the DSP object to DTC object
     *
     * @param  module  Module under test
     * @param  dspDTC    dsp dtc from the response
     * @param  dtcList Object where all the matching DTC's to the requested module will be added
     */
    private void setDTC(BaseModule module, DTCList dtcList, DiagnosticTroubleCode dspDTC) {
        //Converting the DSP objects to DTC object to return it back to caller
        try {
            DTC dtc = new DTC();
            dtc.setNodeAddress(String.valueOf(dspDTC.getModuleAddress()));
            if(module.getVehMan().equals(VehicleManufacturer.VW) && dspDTC.getValue().length > 2){
                // For VW codes of three or more bytes, the id is "dtc_" plus the first six
                // characters of the code with spaces removed: "12 34 56 78" gives "dtc_123456". A
                // shorter code string throws, and the catch below leaves the DTC out of dtcList.
                dtc.setDTCId("dtc_"+(dspDTC.getCodeAsString()).replace(" ","").substring(0,6).toUpperCase(Locale.ENGLISH));
            }else{
                dtc.setDTCId(dspDTC.getDtcId());
                dtc.setDTCTransform(dspDTC.getFormattedCode());
            }
            //Perform string trimming and getting upper case to make sure that tool response values match with MML response values
            if(dspDTC.getFailureType() != null)
            {
                // Stored trimmed and upper-cased so addSnapShotData can compare it with a snapshot
                // response normalised the same way.
                dtc.setDTCFailureType(dspDTC.getFailureType().trim().toUpperCase(Locale.ENGLISH));
            }
            dtc.setDtcType(dspDTC.getDtcType());
            dtc.setDTCValue(dspDTC.getValue());
            if(dspDTC.getStatusCode() != null)
            {
                dtc.setDTCStatusBit(dspDTC.getStatusCode().trim().toUpperCase(Locale.ENGLISH));
            }
            if (module.getSpec() !=null){
                dtc.setProtocol(ProtocolType.fromValue(module.getSpec().name()));
            }
            // The format depends only on whether the network marks the module as OBD-on-UDS.
            dtc.setDtcFormat(virtualNWInstance.isObdOnUdsModule(module.getAddress()) ? "04" : "00");
            dtcList.getDTCs().add(dtc);
        }
        catch (Exception e)
        {
            // Swallowed so one bad code does not stop the loop. The caller has already added the
            // code to the module, so it still drives snapshot requests but has no entry in
            // dtcList.
            LOG.error("Failed to convert DSP DTC to DTC object ", e);
        }
    }

    /**
     * Loops through the complete list of DTC's received from Modules and add add matching DTC's to dtclist
     *
     * @param  dtcs   all dtc's from service
     * @param dtcList Object where all the matching DTC's will be added
     */
    private void getDTCList(DTCList dtcList,List<DiagnosticTroubleCode> dtcs) {
        // Each response code is attached to every module with a matching address. Codes are not
        // deduplicated here.
        List<BaseModule> allModules = virtualNWInstance.getModules();
        for(BaseModule module : allModules){
            for (DiagnosticTroubleCode dspDTC : dtcs) {
                if(dspDTC.getModuleAddress() == module.getAddress())
                {
                    module.addDiagnosticTroubleCode(dspDTC);
                    setDTC(module, dtcList, dspDTC);
                }
            }
        }
    }

    /**
     * Loops through the complete list of DTC's received from each modules and add matching DTC's to dtclist
     *
     * @param  dtcList  Object where all the matching DTC's will be added
     * @param dtcs all dtc's from service
     * @param module Module under test
     */
    private void getModuleDTCList( DTCList dtcList,List<DiagnosticTroubleCode> dtcs, BaseModule module) {
        // Only codes from this module's address are kept, and they are not deduplicated.
        for (DiagnosticTroubleCode dspDTC : dtcs) {
            if(dspDTC.getModuleAddress() == module.getAddress())
            {
                module.addDiagnosticTroubleCode(dspDTC);
                setDTC(module, dtcList, dspDTC);
            }
        }
    }

    /**
     *Checks whether Snapshot Event is duplicate or not
     * @param snapshotEventList  all snapshot event list respect to dtc
     * @param modSnapData snapshot data object, will be set and return
     * @param isFreezeFrame freeze frame snapshot
     * @return boolean value
     */
    private static boolean isDuplicateSnapshot(final List<String> snapshotEventList, DSPSnapShotData modSnapData, boolean isFreezeFrame) {
        String modeType = modSnapData.isFirstEventData() ? SNAPSHOT_FIRST_EVENT : SNAPSHOT_LAST_EVENT;
        if (null != modSnapData.getEventType()) {
            modeType = setSnapshotEventType(modSnapData.getEventType());
        }
        // Dedup key made from DTC, status byte, failure type and event, e.g.
        // "X_2F_00_selftest.snapshot.first.event". The event type, when present, is used for any
        // manufacturer, not just JMC.
        String snapshotEvent = modSnapData.getDTC() + "_" + modSnapData.getStatusByte() + "_" + modSnapData.getFailureType() + "_" + modeType;
        for (String existing : snapshotEventList) {
            if (existing.equals(snapshotEvent)) {
                return true;
            }
        }
        // Records the key on first sight, so a later snapshot with the same key is skipped.
        snapshotEventList.add(snapshotEvent);
        return false;
    }

    /*
     * Util function to set snapshot event type
     */
    private static String setSnapshotEventType(String event) {

        // Throws on a null event. Codes other than "00", "01" and "02" map to null.
        switch (event) {
            case "00":
                return "selftest.snapshot.regulatory.event";
            case "01":
                return "selftest.snapshot.global.event";
            case "02":
                return "selftest.snapshot.local.event";
            default:
                return null;
        }
    }


    /**
     * It gets the module object based on node address
     *
     * @param nodeAddress node address of the module
     * @return the module, or null if it could not be retrieved
     */
    private Module getModule(int nodeAddress) {
        Module module = null;
        try {
            CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
            // A ComplexToolException yields null, which makes readModuleDTCs return an empty list.
            module = commandInvoker.invoke(new GetModuleForComplexTool(nodeAddress, getApplication()));
        } catch (ComplexToolException e) {
            LOG.error("complex tool exception:", e);
        }
        return module;
    }


    /**
     * Build the complex tool Application instance
     *
     * @return the application
     */
    private Application getApplication() {
        return new ApplicationBuilder("G1823198", "", "G1906412").buildComplexToolApplication();
    }

    public List<String> getValidListOfTests(Module module, String testId) {
        List<String> testLists = new ArrayList<>();
        if (testId != null && module != null) {
            // Only ids containing "CMDTC" get an "s": "CMDTC" looks up "SELF_TEST_CMDTCs", while
            // "KOEO" looks up "SELF_TEST_KOEO".
            final String finalTestId = testId.contains("CMDTC") ? testId + "s" : testId;
            final String mmlParam = "SELF_TEST_" + finalTestId;
            final Parameter param = module.getParameter(mmlParam);
            if (param != null && param.getValue() != null) {
                final String testList = param.getValue().trim();
                // Splits on "~" with any surrounding whitespace: "CONT ~ HISTORICAL~NULL" gives
                // CONT, HISTORICAL, NULL, and the loop then drops NULL in any case as well as
                // blank entries.
                final List<String> tests = Arrays.asList(testList.split("\\s*~\\s*"));
                for (final String test : tests) {
                    if (test != null && !test.equalsIgnoreCase("NULL")) {
                        if (test != null && !test.trim().isEmpty()) {
                            testLists.add(test.trim());
                        }
                    }
                }
            }
        } 
        /* If no valid list of tests are present from MML, we set the CONT test as default. Its also required to apply default CONT test, if this method
         * is invoked from a parameter transform
         */
        if (testLists.isEmpty() && module != null) {
            // Falls back to CONT whenever the module exists but no usable entry was found,
            // including when testId is null. A null module yields an empty list.
            LOG.info("No valid list of tests is present for module :: {}. Setting default tests as :: CONT", module.getAcronym());
            testLists.add("CONT");
        }
        return testLists;
    }

    private int getRPMLevel(SelftestService selftestService) {
        int pcmNodeAddr = virtualNWInstance.getPCMNodeAddress();
        BaseModule pcmModule = virtualNWInstance.getModule(virtualNWInstance.getPCMNodeAddress());
        VehicleNetwork pcmProtocol = VehicleNetwork.HS;
        if (pcmModule != null) {
            pcmProtocol = pcmModule.getNetworkProtocol();
        }
        ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
        readMultiplePIDsInput.addReadPIDInputData(pcmProtocol, SpecificationCategory.GGDS, pcmNodeAddr, (int) 0xf40c);
        // -1 means no usable reading. It fails both the KOEO range of 0 to 5 and the KOER test of
        // above 5.
        int rpmLevel = -1;
        try {
            selftestService.readPIDByIdentifier(readMultiplePIDsInput);
            final List<DSPReadPIDData> readPIDData = selftestService.getReadPIDData();
            for (DSPReadPIDData readPID : readPIDData) {
                // This NRC returns whatever value was read so far, which is -1 unless an earlier
                // entry held a converted value.
                if (readPID.getNRC() != null && readPID.getNRC().name().equals("requestOutOfRange")) {
                    return rpmLevel;
                } else if (readPID.getConvertedValue() != null) {
                    // The converted value is parsed as a double and truncated toward zero, so
                    // "812.7" gives 812. When several readings carry a value, the last one wins.
                    rpmLevel = Double.valueOf(readPID.getConvertedValue()).intValue();
                }
            }
        } catch (VehicleCommsException e) {
            LOG.error("error during key state check", e);
        }
        LOG.debug("Rpm level is {}", rpmLevel);
        return rpmLevel;
    }

    public boolean readIgnitionPidData() {
        long convertedValue = 0;
        int ignitionAddress = 0xa45f;
        try {

            SelftestService selfTestServ = ServiceHelper.getService(SelftestService.class);
            ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
            readMultiplePIDsInput.addReadPIDInputData(VehicleNetwork.HS, SpecificationCategory.GGDS, 0x07E0,
                    ignitionAddress);
            // Uses a freshly looked-up service and a fixed HS address, not the PCM address found
            // on the network.
            selfTestServ.readPIDByIdentifier(readMultiplePIDsInput);

            final List<DSPReadPIDData> readPIDData = selfTestServ.getReadPIDData();
            for (DSPReadPIDData readPID : readPIDData) {
                if (readPID.getNRC() != null && readPID.getNRC().name().equals("requestOutOfRange")) {
                    return false;
                }

                // Only the reading for the requested identifier counts. The first matching reading
                // with a bit set outside 0x41FFFFFF returns true, and a requestOutOfRange NRC met
                // earlier in the list returns false first.
                if (readPID.getPIDAddress() == ignitionAddress) {
                    convertedValue = this.bytesToLong(readPID.getRawByte());
                    long maskValue = -1107296256L;
                    // Passes when any bit outside 0x41FFFFFF is set
                    if ((convertedValue & ~1107296255L) != 0L) {
                        return true;
                    }
                }
            }

            // Also reached when no reading matched the identifier, so an empty response fails the
            // KOEO check.
            return false;
        } catch (Exception e) {
            LOG.error("get DID value failed", e);
            return false;
        }
    }

    /**
     * Expects exactly four bytes, read big-endian: {0x00, 0x00, 0x01, 0x02} gives 258. Fewer or
     * more than four bytes make ByteBuffer throw, and readIgnitionPidData turns that into false.
     */
    public int bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(bytes);
        buffer.flip();
        return buffer.getInt();
    }

    /**
     * Empties stored codes so duplicate checks and snapshot requests start from this run's data
     * only.
     */
    public void clearExistingDTC() {
        for (BaseModule module : virtualNWInstance.getModules()) {
            module.getDiagnosticTroubleCodes().clear();
        }
    }
}
