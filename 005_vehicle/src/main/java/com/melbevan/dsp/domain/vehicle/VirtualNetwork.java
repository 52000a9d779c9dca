/*
 * Models a vehicle's diagnostic network as lists of modules and sub-node modules, and runs the
 * network test and self-test on them. The discovery methods probe every module with DID 0xD100,
 * read the odometer, and read DIDs grouped so each DID is requested once for all modules that have
 * it. executeSTServices then reads DTCs, sorts responding modules into format 04 and legacy lists,
 * and runs the permanent, mode 2, freeze-frame, snapshot and extended-data reads that use those
 * lists. Module state is changed in place, and the DTC format caches are emptied by resetData.
 */
package com.melbevan.dsp.domain.vehicle;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.VehicleCommunication;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.uds.DiagnosticSession;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GgdsModule;
import com.melbevan.dsp.domain.vehicle.module.SubNodeModule;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.data.DSPSnapShotData;
import com.melbevan.dsp.domain.vehicle.module.data.DTCFormatMismatchInfo;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCodeFormatIdentifier;
import com.melbevan.dsp.domain.vehicle.module.data.OdometerReading;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotCommand;
import com.melbevan.dsp.domain.vehicle.services.DTCSnapShotInput;
import com.melbevan.dsp.domain.vehicle.services.EXTDtcInput;
import com.melbevan.dsp.domain.vehicle.services.FuncClearDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncReadPIDCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrieveDTCInput;
import com.melbevan.dsp.domain.vehicle.services.FuncRetrievePermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.LastUpdatedTimeCommand;
import com.melbevan.dsp.domain.vehicle.services.Mode2DTCCommand;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.RetrieveDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.RetrieveUDSPermanentDTCCommand;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.vehicle.beans.evis.DTC;
import com.melbevan.etis.vehicle.beans.evis.DTCType;
import com.melbevan.etis.vehicle.beans.evis.EvisData;
import com.melbevan.etis.vehicle.beans.evis.TestResponseList;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;
import com.melbevan.otx.api.complextool.command.GetModuleForComplexTool;
import com.melbevan.otx.api.complextool.command.GetModulesForComplexTool;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.mdx.MdxServiceException;
import com.melbevan.otx.services.mdx.command.GetMdxHelper;
import com.melbevan.otx.services.notifier.NotifierException;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.PushNotification;
import com.melbevan.otx.services.notifier.notifications.ProgressNotification;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.VehicleIDStatus;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the module objects and runs the read sequences over them. The field vehMan is assigned
 * only inside readOdometer(BaseModule, int, VehicleManufacturer), and discoverRespondingModules
 * reads it to decide whether to retry silent modules. The order of those two calls therefore
 * matters. executeLightNetworkTest discovers before it reads the odometer, so it sees the value
 * left by an earlier call, or the default FORD.
 */
public class VirtualNetwork {
    private static final Logger LOG = LogManager.getLogger(VirtualNetwork.class);
    /**
     * Set by every constructor call through setVirtualNetworkObject, so getInstance returns the
     * most recently constructed network, not necessarily the one a caller holds.
     */
    private static VirtualNetwork instance;
    private final String vin;
    /**
     * Null until a readOdometer overload gets a positive reply or setOdometerReading is called.
     * sendApimMessagesIfLowMileage and logVehicleData both check for null before using it.
     */
    private OdometerReading odometerReading;
    private final List<VehicleNetwork> networkProtocols;
    /**
     * Main modules only; sub-node modules are kept in subNodeModules instead. Nearly every read,
     * discovery and DTC method iterates this list.
     */
    private final List<BaseModule> modules = new ArrayList<>();
    private final List<SubNodeModule> subNodeModules = new ArrayList<>();
    private final VehicleCommunication comms;
    private final CommandInvoker commandInvoker;
    /**
     * Index from address to module, filled only for non-sub-node modules in addModule. readVins
     * uses it to turn a reply's derived address into a module name. When two modules share an
     * address, the one added last wins.
     */
    private final Map<Integer, BaseModule> addressesToModules = new HashMap<>();

    /**
     * 2016 is 0x7E0. Several checks treat 0x7E0 through 0x7E7 (this value plus 7) as the OBD
     * address range, and it is also the default key-state node.
     */
    private static final int PCM_MODULE_ADDR = 2016;
    /**
     * Node address compared in getobdAddress, where it and the next address map to 0x7E0 and
     * 0x7E1. It is also the key-state node for VehicleManufacturer.VW.
     */
    private static final int VW_PCM_NODE_ADDR = 402391158;
    private static final String VEHICLE_ID_PROGRESS_TYPE = "VehicleID";
    /**
     * Defaults to FORD and is overwritten by each readOdometer(BaseModule, int,
     * VehicleManufacturer) call. discoverRespondingModules only reads it, so its VW retry depends
     * on a prior odometer read.
     */
    private VehicleManufacturer vehMan = VehicleManufacturer.FORD;

    /**
     * Starts true and is set false only by discoverVehicleNetwork. logVehicleData reads it to
     * decide whether to print DID data for every responding module or only for fullNTModules.
     */
    private boolean runLightNT = true;
    private boolean vehicleIdProcess = false;

    /**
     * Modules registered through addFullNTModule. executeLightNetworkTest reads all DIDs only for
     * these, and logVehicleData prints their DID data even after a light test.
     */
    private final List<BaseModule> fullNTModules = new ArrayList<>();

    private static final String SELF_TEST_FORD_SAE_DTC_FORMAT = "SELF_TEST_FORD_SAE_DTC_FORMAT";
    /**
     * Cleared and refilled by determineModules from the responding modules whose DTC format
     * resolves to 04. It feeds the UDS permanent DTC read and the freeze-frame read.
     */
    private final List<BaseModule> obdUDSModules = new ArrayList<>(); // Format 04
    /**
     * Cleared and refilled by determineModules with responding modules not found to use format 04,
     * or with all responding modules for non-FORD/LINCOLN vehicles. It feeds the permanent and
     * mode 2 DTC reads.
     */
    private final List<BaseModule> legacyOBDModules = new ArrayList<>(); // Format 00

    /**
     * Filled by readDidF810 for OBD addresses 0x7E0–0x7E7. Each value is the first reply byte of
     * DID 0xF810 as two hex digits. An address that gave no usable reply keeps a null placeholder,
     * and an address that gave a negative response is removed.
     */
    private final Map<Integer, String> nodeValueMap = new HashMap<>();
    /**
     * Maps a module address to the hex text of the NRC code it returned for DID 0xF810. It is
     * cleared at the start of each cache fill in getDtcFormatFromService.
     */
    private final Map<Integer, String> negativeResponseNRCMap = new HashMap<>();
    /**
     * Mismatch records appended by logDtcFormatMismatch whenever handleMismatchedNodeValues
     * overrides a reported format. It is emptied by resetData.
     */
    private final List<DTCFormatMismatchInfo> dTCFormatMismatchInfo = new ArrayList<>();

    /**
     * DTC format per address as read from the vehicle. It is filled in one pass by
     * getDtcFormatFromService when empty, and emptied by resetData.
     */
    private HashMap<Integer, String> cachedServiceDTCformatMap = new HashMap<>();
    /**
     * Final DTC format per address used by supportsFormat04DTC. Null results are cached too, so a
     * failed lookup is not retried until resetData runs.
     */
    private HashMap<Integer, String> cachedDTCformatMap = new HashMap<>();

    private static final String DTC_FORMAT_CODE = "04";

    /**
     * Key-state node address used for VehicleProgram.JMC_V837 instead of PCM_MODULE_ADDR.
     */
    private static final int JMC_V837_NODE_ADDR = 0x7E2;
    /**
     * Default key-state DID read by checkKeyIsON. getKeystateDidAddress replaces it for JMC
     * specifications and MEB vehicles.
     */
    static final int KEYSTATE_DID = 0XF40C;
    //MEB platform
    static final int MEB_KEYSTATE_DID = 0X2C2E;
    //pcmGGDS_2
    static final int JMC_GGDS_2_KEYSTATE_DID = 0X0101;
    //pcmGGDS_4
    static final int JMC_GGDS_4_KEYSTATE_DID = 0X0104;
    //JMC V837 key state did
    static final int JMC_GGDS4_V837_DID = 0X40D6;
    //pcmGGDS_3
    static final int JMC_GGDS_3_KEYSTATE_DID = 0X0104;
    //keyState 1 is KeyON for all vehicle type
    private static final int KEY_ON = 1;
    /**
     * Raw first byte that getConvertedValue maps to KEY_ON for the V837 program. Any other byte
     * maps to 0.
     */
    private static final int JMC_V837_KEY_ON = 0x82;

    /**
     * Wraps the two VehicleComms into one VehicleCommunication, which carries all later traffic.
     * The protocol list is kept as given and is used when flushing incoming messages.
     */
    public VirtualNetwork(String vin, List<VehicleNetwork> protocols, VehicleComms comms, VehicleComms doipComms, CommandInvoker commandInvoker) {
        this.vin = vin;
        networkProtocols = protocols;
        this.comms = new VehicleCommunication(comms, doipComms);
        this.commandInvoker = commandInvoker;
        // Publishes this object as the static instance before the constructor returns. Any later
        // construction replaces it.
        setVirtualNetworkObject(this);
    }

    private static void setVirtualNetworkObject(VirtualNetwork vobj) {
        instance = vobj;
    }

    /**
     * Runs the full network test. Each module's communication is verified, the odometer is read
     * and may trigger the APIM sequence, and discovery sets the responding flags. After that,
     * every non-ignored DID of every responding module and sub-node is read. The order matters
     * because determineDidsToRead and determineSubNodeDids only keep modules that discovery marked
     * as responding.
     */
    public void discoverVehicleNetwork() throws VehicleCommsException {
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_READ_MODULES_START);

        // Marks the run as a full test before any step can throw, so logVehicleData prints DID
        // data for all responding modules.
        runLightNT = false;

        for (BaseModule module : modules) {
            comms.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
        }

        // Read before discoverRespondingModules. Besides filling odometerReading, it sets vehMan,
        // which the discovery step below uses to decide on the VW retry.
        readOdometer();
        LOG.info("Evaluating sending messages to APIM from discoverVehicleNetwork");
        sendApimMessagesIfLowMileage();
        discoverRespondingModules();

        // Groups modules by DID id. For example, three responding modules that all define DID
        // 0xF188 produce one entry with all three, so the DID is requested in one multi-module
        // call instead of three.
        Map<Integer, List<BaseModule>> didsToRead = determineDidsToRead(modules);
        Map<Integer, List<SubNodeModule>> subNodeDidsToRead = determineSubNodeDids();

        for (Map.Entry<Integer, List<BaseModule>> entry : didsToRead.entrySet()) {
            LOG.debug("Reading DID {}", Integer.toHexString(entry.getKey()));
            comms.readDataByIdentifierMultipleModules(
                    entry.getValue(),
                    entry.getKey()
            );
        }

        for (Map.Entry<Integer, List<SubNodeModule>> entry : subNodeDidsToRead.entrySet()) {
            LOG.debug("Reading Sub Node DID {}", Integer.toHexString(entry.getKey()));
            comms.readDataByIdentifierMultipleSubNodeModules(
                    entry.getValue(),
                    entry.getKey()
            );
        }
        // Only has an effect for VehicleManufacturer.VW. It runs last so that it re-reads only the
        // 0xF19E and 0xF1A2 DIDs the grouped reads above left without data.
        checkF19EandF1A2DidResponse();

        pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_READ_MODULES_END);
    }

    /**
     * Runs the self-test on the current responding flags without a new discovery. Stored DTCs are
     * cleared first so the self-test results do not mix with lists from an earlier run.
     */
    public void resetAndExecuteServices() {
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_READ_DTC_START);
        clearExistingDTC();
        executeSTServices();
        pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_READ_DTC_END);
    }

    /**
     * For VW vehicles, re-reads DIDs 0xF19E and 0xF1A2 on each responding module whose copy still
     * has no data. Every exception is caught and logged, so discovery never fails at this step.
     */
    private void checkF19EandF1A2DidResponse() {
        try {
            VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
            VehicleManufacturer vehicleManufacturer = vehicleData.getVehicleManufacturer();

            if (vehicleManufacturer == VehicleManufacturer.VW) {
                for (BaseModule module : modules) {
                    if (!module.isResponding()) {
                        continue;
                    }
                    DataIdentifier f19eDid = module.getDataIdentifier(0xF19E);
                    DataIdentifier f1a2Did = module.getDataIdentifier(0xF1A2);

                    if (f19eDid == null && f1a2Did == null) {
                        LOG.info("No DataIdentifiers available for module {} (0xF19E=null, 0xF1A2=null)", module.getAddress());
                        continue;
                    }

                    // Up to three attempts per module. Each attempt re-reads only the DIDs still
                    // empty, and the loop stops early once both are filled or absent.
                    int retries = 0;
                    int maxRetries = 3;

                    while (retries < maxRetries) {
                        try {
                            if (f19eDid != null && f19eDid.getData() == null) {
                                readAndNotify(module, f19eDid);
                            }

                            if (f1a2Did != null && f1a2Did.getData() == null) {
                                readAndNotify(module, f1a2Did);
                            }

                        } catch (VehicleCommsException e) {
                            LOG.error("Failed to read DID ", e);
                        }

                        // A DID the module does not define counts as done. A module lacking 0xF19E
                        // therefore only waits on 0xF1A2.
                        boolean f19eDone = (f19eDid == null || f19eDid.getData() != null);
                        boolean f1a2Done = (f1a2Did == null || f1a2Did.getData() != null);

                        if (f19eDone && f1a2Done) {
                            break;
                        }

                        retries++;
                        LOG.info("Retrying DID read attempt" + retries);

                    }
                }
            }
        } catch (Exception e) {
            LOG.error("F19E and F1A2 DID read failed ", e);
        }
    }

    /**
     * Reads one DID with the VW read and passes the reply to the DataIdentifier, which stores the
     * data. A null reply leaves the data null, so the retry loop in checkF19EandF1A2DidResponse
     * tries again.
     */
    private void readAndNotify(BaseModule module, DataIdentifier did) throws VehicleCommsException {
        VehicleMessage msg = comms.readDataByIdentifierVW(
                module.getNetworkProtocol(),
                module.getAddress(),
                did.getId(),
                150);

        if (msg != null) {
            did.notifyMessageReceived(msg);
        }
    }
    /**
     * Light variant of discoverVehicleNetwork. It probes all modules but reads full DID sets only
     * for fullNTModules and skips sub-node DIDs. It does not change runLightNT, so logVehicleData
     * reports the light outcome unless a full test ran earlier on this object.
     */
    public void executeLightNetworkTest() throws VehicleCommsException {
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_READ_MODULES_START);

        LOG.info("Running light network test for select nodes and discovering responding modules");

        for (BaseModule module : modules) {
            comms.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
        }

        discoverRespondingModules();

        // An empty fullNTModules list means only the 0xD100 probe was sent to modules in this run.
        if (!fullNTModules.isEmpty()) {
            LOG.info("Running full network test for new nodes and compliance dids.");
            Map<Integer, List<BaseModule>> didsToRead = determineDidsToRead(fullNTModules);

            for (Map.Entry<Integer, List<BaseModule>> entry : didsToRead.entrySet()) {
                LOG.debug("Reading DID {}", Integer.toHexString(entry.getKey()));
                comms.readDataByIdentifierMultipleModules(
                        entry.getValue(),
                        entry.getKey()
                );
            }
        }

        // Runs after discovery here, the reverse of discoverVehicleNetwork. The vehMan value it
        // sets only affects a later discovery call.
        readOdometer();
        LOG.info("Evaluating sending messages to APIM from executeLightNetworkTest");
        sendApimMessagesIfLowMileage();

        pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_READ_MODULES_END);
    }

    /**
     * Builds a map from DID id to the modules to read it from. Modules in programmingSession or
     * not responding are skipped, as are DIDs that isDidIgnoredForNetworkTest rejects. The
     * parameter is used instead of the field, so callers can pass either all modules or
     * fullNTModules.
     */
    private Map<Integer, List<BaseModule>> determineDidsToRead(List<BaseModule> modules) {
        Map<Integer, List<BaseModule>> didsToRead = new HashMap<>();

        for (BaseModule module : modules) {
            // A module in programming session is left out even when it responds, so no DID
            // requests are sent to it during the test.
            if (module.getModuleState() != DiagnosticSession.programmingSession && module.isResponding()) {
                for (DataIdentifier did : module.getDataIdentifiers()) {
                    if (!isDidIgnoredForNetworkTest(did)) {
                        if (didsToRead.containsKey(did.getId())) {
                            List<BaseModule> lst = didsToRead.get(did.getId());
                            lst.add(module);
                            LOG.debug("Added {} DID for Module {}", did.getIdAsString(), module.getAddressAsString());
                        } else {
                            List<BaseModule> mods = new ArrayList<>();
                            mods.add(module);
                            didsToRead.put(did.getId(), mods);
                            LOG.debug("Added {} DID for Module {}", did.getIdAsString(), module.getAddressAsString());
                        }
                    }
                }
            }
        }

        return didsToRead;
    }

    /**
     * Same grouping as determineDidsToRead, applied to the sub-node module list with the same
     * session, responding and ignore filters.
     */
    private Map<Integer, List<SubNodeModule>> determineSubNodeDids() {
        Map<Integer, List<SubNodeModule>> subNodeDidsToRead = new HashMap<>();

        for (SubNodeModule module : subNodeModules) {
            if (module.getModuleState() != DiagnosticSession.programmingSession && module.isResponding()) {
                for (DataIdentifier did : module.getDataIdentifiers()) {
                    if (!isDidIgnoredForNetworkTest(did)) {
                        if (subNodeDidsToRead.containsKey(did.getId())) {
                            List<SubNodeModule> subNodeLst = subNodeDidsToRead.get(did.getId());
                            subNodeLst.add(module);
                            LOG.debug("Added {} DID for Sub Node Module {}", did.getIdAsString(), module.getAddressAsString());
                        } else {
                            List<SubNodeModule> subNodeMods = new ArrayList<>();
                            subNodeMods.add(module);
                            subNodeDidsToRead.put(did.getId(), subNodeMods);
                            LOG.debug("Added {} DID for Sub Node Module {}", did.getIdAsString(), module.getAddressAsString());
                        }
                    }
                }
            }
        }

        return subNodeDidsToRead;
    }

    /**
     * Sends a VehicleID progress event carrying the status enum's name. A NotifierException is
     * only logged, so a notification failure never stops a test.
     */
    private void pushProgressNotification(ProgressNotification.Stage stage, VehicleIDStatus vehicleIDStatus) {
        try {
            final ProgressNotification progressNotification = new ProgressNotification(VEHICLE_ID_PROGRESS_TYPE, stage, vehicleIDStatus.name());
            commandInvoker.invoke(new PushNotification(PushNotificationType.PROGRESS, progressNotification));
        } catch (NotifierException e) {
            LOG.warn("Unable to notify listeners", e);
        }
    }

    /**
     * Discovers responding modules first, then clears stored DTCs and runs the self-test. This
     * suits a caller that has not just run discovery.
     */
    public void readAllDtc() throws VehicleCommsException {
        for (BaseModule module : modules) {
            comms.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
        }

        discoverRespondingModules();

        clearExistingDTC();

        executeSTServices();
    }

    /**
     * Sends a functional clear to all responding modules and then empties the local DTC lists. The
     * local lists are cleared even if no module confirmed the clear, because the clear result is
     * not inspected here.
     */
    public void clearAllDtcs() throws VehicleCommsException {
        for (BaseModule module : modules) {
            comms.verifyModuleCommunicationEnabled(module.getNetworkProtocol(), module.getAddress());
        }

        discoverRespondingModules();

        clearAllDtcFunctional();

        clearExistingDTC();
    }

    /**
     * Builds one FuncClearDTCCommand covering every responding module and invokes it once. The
     * elapsed time is logged at debug.
     */
    private void clearAllDtcFunctional() throws VehicleCommsException {
        long startTime = System.currentTimeMillis();
        List<BaseModule> respondingModules = getRespondingModules();
        FuncClearDTCCommand clrDTCcmd = new FuncClearDTCCommand();
        for (BaseModule module : respondingModules) {
            // GgdsModule instances are tagged GGDS and all others GDS. The same rule is repeated
            // in every command builder in this class.
            clrDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), module.getAddress(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
        }
        commandInvoker.invoke(clrDTCcmd);
        LOG.debug("*****[SELTTEST SEVICE] clearAllDtcFunctional() took {} ms *****", (System.currentTimeMillis() - startTime));
    }

    /**
     * Self-test sequence. The key-state pass flag is preset true, and checkAnyModuleNotRespond
     * only recomputes it when some equipped module did not answer. The steps run in a fixed order:
     * determineModules must come after the first two DTC reads, because it classifies the modules
     * they read, and before the permanent, mode 2 and freeze-frame reads, which iterate the lists
     * it builds. Later steps catch their own VehicleCommsException, and the service processor is
     * disconnected at the end.
     */
    public void executeSTServices() {
        final ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        final VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
        try {

            serviceProcessor.setNTKeyStatePassedFlag(true);
            // The real-time 0xDD00 read is skipped for VW vehicles. The remaining steps run for
            // every manufacturer.
            if (!vehicleData.getVehicleManufacturer().equals(VehicleManufacturer.VW)) {
                readRealTimeCurrentFunctional(serviceProcessor);
            }
            readAllDtcFunctional();
            readHistoricalDTCPhysical();
            // Calls resetData, so DTC format caches, F810 values and mismatch records are rebuilt
            // on every self-test run.
            determineModules(vehicleData);
            readPermanentDtcFunctional();// OBD GGDS Mode 0xA
            readMode2DtcFunctional(serviceProcessor);
            readUDSPermanentDtcFunctional();
            readOBDFreezeFrame(serviceProcessor);

        } catch (VehicleCommsException e) {
            LOG.error("ST Service :", e);

        } finally {
            // Runs even when a DTC read throws. A runtime exception still reaches this key check,
            // but it then propagates and skips everything below.
            checkAnyModuleNotRespond(serviceProcessor);
        }

        // Disconnects this object's channel before the snapshot and extended-data reads. Those
        // reads go through the command invoker and the service processor rather than the comms
        // field.
        cleanUp();
        logVehicleData();

        try {
            LOG.info("Read DTC Snapshot data");
            // A failure here is logged and does not stop the extended-data read or the timestamp
            // update below.
            readDtcSnapshotData(vehicleData);
        } catch (VehicleCommsException e) {
            LOG.error("Read DTC Snapshot Data: ", e);
        }

        try {
            readExtendedData(vehicleData, serviceProcessor);
        } catch (VehicleCommsException e) {
            LOG.error("Failed to read extended data: ", e);
        }

        final LastUpdatedTimeCommand updateTimeCmd = new LastUpdatedTimeCommand();
        try {
            commandInvoker.invoke(updateTimeCmd);
        } catch (Exception ex) {
            LOG.error("Update Data Time: ", ex);
        } finally {
            try {
                // Always reached once the timestamp step starts, whether or not that step failed.
                serviceProcessor.disconnectComms();
            } catch (VehicleCommsException e) {
                LOG.error("disconnect Comms ", e);
            }
        }
    }


    /**
     * Read Extended Data Records, as in the DTC attributes like occurrence, detection time, aging and passing cycles
     *
     * @param vehicleData
     * @param stsrv
     */
    private void readExtendedData(VehicleData vehicleData, ServiceProcessor stsrv) throws VehicleCommsException {
        // Requires VehicleManufacturer.VW and the ENABLE_VW_EXTDATA property. Boolean.parseBoolean
        // returns false for a missing (null) property, so the read is off unless the property is
        // explicitly "true".
        if (vehicleData.getVehicleManufacturer().equals(VehicleManufacturer.VW) && Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.ENABLE_VW_EXTDATA))) {
            readExtendedDataRecords(stsrv);
        }
    }

    /**
     * Read DTC Extended Data Records for DSP
     */
    private void readExtendedDataRecords(ServiceProcessor stsrv) throws VehicleCommsException {
        // Takes the responding modules of this object.
        final List<BaseModule> respondingModules = getRespondingModules(); // only responses
        // One input per distinct DTC per module. Duplicates are dropped in addExtInput before the
        // single call to readExtendedDataDTCforVW.
        final List<EXTDtcInput> extDTCInputList = new ArrayList<>();

        // retrieve all dtc values with node and network protocol an o prepare input
        for (BaseModule baseModule : respondingModules) {
            addExtInput(extDTCInputList, baseModule, baseModule.getDiagnosticTroubleCodes());
        }
        stsrv.readExtendedDataDTCforVW(extDTCInputList);
    }

    /**
     * Add the dtc values to the list as input
     *
     * @param extDTCInputList list of dtc values with module address and networkProtocol
     * @param module
     * @param dtcs
     */
    private void addExtInput(List<EXTDtcInput> extDTCInputList, BaseModule module, List<DiagnosticTroubleCode> dtcs) {
        // Only DTCs typed CMDTC or HISTORICAL are sent. Other types, such as those added by the
        // permanent or mode 2 reads, are skipped.
        for (DiagnosticTroubleCode dspDTC : dtcs) {
            if (dspDTC.getDtcType().equals(DTCType.CMDTC) || dspDTC.getDtcType().equals(DTCType.HISTORICAL)) {
                // Spaces are removed and the first six characters are kept, then each pair is
                // decoded as hex. For example "12 34 56 08" becomes "123456", giving 0x12, 0x34
                // and 0x56. A code with fewer than six characters after removing spaces makes
                // substring throw, and non-hex characters make Integer.decode throw.
                String dtcId = dspDTC.getCodeAsString().replace(" ", "").substring(0, 6).toUpperCase(Locale.ENGLISH);
                int dtcNumber1 = Integer.decode("0X" + dtcId.substring(0, 2));
                int dtcNumber2 = Integer.decode("0X" + dtcId.substring(2, 4));
                int dtcNumber3 = Integer.decode("0X" + dtcId.substring(4, 6));
                EXTDtcInput extDTCInput = new EXTDtcInput(module.getAddress(), module.getNetworkProtocol(), dtcNumber1, dtcNumber2, dtcNumber3);
                // check if the dtc values are already added
                if (!isDuplicateExtendedDtc(extDTCInputList, extDTCInput)) {
                    extDTCInputList.add(extDTCInput);
                }
            }
        }
    }

    /**
     * Check if there are same dtc value which are already added to the input param
     *
     * @param extDTCInputList
     * @param extDTCInput
     * @return
     */
    private boolean isDuplicateExtendedDtc(List<EXTDtcInput> extDTCInputList, EXTDtcInput extDTCInput) {
        // Linear scan using EXTDtcInput.equals. The total work is quadratic in the number of
        // inputs, which stays small per vehicle.
        for (EXTDtcInput extInput : extDTCInputList) {
            if (extInput.equals(extDTCInput)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Builds a new complex-tool Application on every call. supportsFormat04DTC calls it once per
     * uncached address.
     */
    private Application getApplication() {
        return new ApplicationBuilder("G1823198", "", "G1906412")
                .buildComplexToolApplication();
    }

    /**
     * Returns the DTC format read from the vehicle for one address, filling the whole cache in one
     * pass on first use. For OBD addresses 0x7E0–0x7E7 without an F810 negative response, the
     * reported format is checked against DID 0xF810 by handleMismatchedNodeValues. Other addresses
     * keep the reported byte. If neither source produces an entry, the cache stays empty and the
     * next call repeats the vehicle reads. An address with no entry returns null.
     */
    private String getDtcFormatFromService(final int nodeAddress) {
        if (cachedServiceDTCformatMap.isEmpty()) {
            // Emptied before readDidF810 refills it. readDidF810 only reads the vehicle when
            // nodeValueMap is empty, so after a resetData both maps describe the same read.
            negativeResponseNRCMap.clear();
            final Map<Integer, DiagnosticTroubleCodeFormatIdentifier> dtcFormatIdentifierMap = loadDtcFormatIdentifiers();
            // Called for its side effect of filling nodeValueMap and negativeResponseNRCMap. The
            // returned map is the same field.
            readDidF810();

            for (Map.Entry<Integer, DiagnosticTroubleCodeFormatIdentifier> entry : dtcFormatIdentifierMap.entrySet()) {
                String dtcResponseValue = null;
                int address = entry.getKey();
                DiagnosticTroubleCodeFormatIdentifier dtcFormatIdentifier = entry.getValue();

                // Each byte overwrites the previous one, so the last byte of the identifier
                // becomes the value. An empty identifier leaves it null.
                for (byte format : dtcFormatIdentifier.getFormatIdentifier()) {
                    dtcResponseValue = String.format("%02X", format);
                }

                // Example: 0x7E3 (2019) is inside 2016–2023 and is checked against F810. 0x7E8 is
                // outside and keeps its reported byte.
                boolean isObdAddressRange = address >= PCM_MODULE_ADDR && address <= PCM_MODULE_ADDR + 7;
                boolean hasNegativeResponse = negativeResponseNRCMap.containsKey(address);

                // When nodeValueMap is empty, for instance because no OBD module responded, the
                // reported byte is kept unchecked.
                if (isObdAddressRange && !hasNegativeResponse) {
                    if (!nodeValueMap.isEmpty()) {
                        final String didF810Value = nodeValueMap.get(address);
                        dtcResponseValue = handleMismatchedNodeValues(address, didF810Value, dtcResponseValue);
                    }

                } else {
                    if (hasNegativeResponse) {
                        LOG.info(String.format("For node address 0x%02X, negative response received for DID F810 - NRC: %s", address, negativeResponseNRCMap.get(address)));
                        // A module that rejects DID 0xF810 is treated as the legacy format 00,
                        // whatever format byte it reported.
                        dtcResponseValue = "00"; //legacy OBD
                    }
                    cachedServiceDTCformatMap.put(address, dtcResponseValue);
                }
                // Stores the possibly corrected value for every address the format read returned,
                // including the OBD branch that did not store above.
                cachedServiceDTCformatMap.put(address, dtcResponseValue);
            }


            //handling address present in nodeValueMap but are not in the dtcFormatIdentifierMap (didF810Value responses)

            Set<Integer> onlyInNodeValueMap = new HashSet<>(nodeValueMap.keySet());
            // What remains are addresses that answered F810 but did not appear in the
            // format-identifier reply.
            onlyInNodeValueMap.removeAll(dtcFormatIdentifierMap.keySet());

            // These addresses get a value derived only from their F810 reply, with a null reported
            // format. Each one is cached, even when the resolved value stays null.
            for (Integer address : onlyInNodeValueMap) {
                final String didF810Value = nodeValueMap.get(address);
                String verifiedValue = null;
                // Only resolved when every entry in nodeValueMap carries the same value, null
                // placeholders included. Otherwise the address is cached as null, and
                // supportsFormat04DTC then treats it as not format 04.
                if (checkForMismatchedNodeValues()) {
                    verifiedValue = handleMismatchedNodeValues(address, didF810Value, null); // null for missing dtcFormatIdentifier
                }
                cachedServiceDTCformatMap.put(address, verifiedValue);
            }
        }

        // Null for an address that neither source mentioned.
        return cachedServiceDTCformatMap.get(nodeAddress);

    }

    /**
     * Read DTC format identifiers for GDS and GGDS modules
     */

    private Map<Integer, DiagnosticTroubleCodeFormatIdentifier> loadDtcFormatIdentifiers() {
        // Sends one functional format-identifier request naming every module, responding or not.
        // The reply map comes from the service processor. A failed request is logged and yields an
        // empty map, which getDtcFormatFromService handles like "no module reported".
        Map<Integer, DiagnosticTroubleCodeFormatIdentifier> dtcFormatIdentifierMap = new HashMap<>();
        final ServiceProcessor selfTestServ = ServiceHelper.getService(ServiceProcessor.class);
        FuncRetrieveDTCInput request = new FuncRetrieveDTCInput();
        for (BaseModule module : getModules()) {
            request.addFuncRetrieveInputData(module.getNetworkProtocol(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, module.getAddress());
        }
        try {
            selfTestServ.readDTCFormatIdentifierFunctional(request);
            dtcFormatIdentifierMap = selfTestServ.getDtcFormatIdentifierResponse();
        } catch (VehicleCommsException e) {
            LOG.error("Fail to get dtcFormat", e);
        }
        return dtcFormatIdentifierMap;
    }

    /**
     * Resolves a node's DTC format from its F810 value. "01" requires "04", and any other non-null
     * value requires "00". A null F810 value, meaning unsupported or absent, also requires "00".
     * When the reported value differs it is replaced and a mismatch record is added. Example: F810
     * "01" with reported "00" returns "04" and records (address, "01", "00", "04"). F810 "02" with
     * reported "00" returns "00" and records nothing.
     */
    public String handleMismatchedNodeValues(final int nodeAddress, final String didF810Value, String dtcResponseValue) {
        if (didF810Value != null) {
            if ("01".equals(didF810Value)) {
                if (DTC_FORMAT_CODE.equals(dtcResponseValue)) {
                    return dtcResponseValue;
                } else {
                    logDtcFormatMismatch(nodeAddress, didF810Value, dtcResponseValue, DTC_FORMAT_CODE);
                    return DTC_FORMAT_CODE;
                }
            } else {
                if ("00".equals(dtcResponseValue)) {
                    return dtcResponseValue;
                } else {
                    logDtcFormatMismatch(nodeAddress, didF810Value, dtcResponseValue, "00");
                    return "00";
                }
            }
        } else {
            // A null reported value also falls here when F810 is null, so it is recorded as a
            // mismatch and becomes "00".
            if ("00".equals(dtcResponseValue)) {
                return dtcResponseValue;
            } else {
                logDtcFormatMismatch(nodeAddress, "not supported", dtcResponseValue, "00");
                return "00";
            }
        }
    }

    /**
     * Appends rather than replaces, so one address can accumulate several records between calls to
     * resetData.
     */
    private void logDtcFormatMismatch(int nodeAddress, String didF810Value, String dtcResponseValue, String overrideValue) {
        DTCFormatMismatchInfo errorDtcformat = new DTCFormatMismatchInfo(nodeAddress, didF810Value, dtcResponseValue, overrideValue);
        dTCFormatMismatchInfo.add(errorDtcformat);
    }

    /**
     * Empties both format caches, the F810 values and the mismatch records so the next format
     * lookup reads the vehicle again. The NRC map is not cleared here; getDtcFormatFromService
     * clears it when it refills.
     */
    public void resetData() {
        cachedServiceDTCformatMap.clear();
        nodeValueMap.clear();
        dTCFormatMismatchInfo.clear();
        cachedDTCformatMap.clear();

    }

    /**
     * Returns null when the complex tool lookup throws.
     */
    private List<Module> getSelftestModules(Application selfTestApp) {
        List<Module> module = null;
        try {
            module = commandInvoker.invoke(new GetModulesForComplexTool(selfTestApp));
        } catch (ComplexToolException e) {
            LOG.error("complex tool exception:", e);
        }
        return module;
    }

    /**
     * Returns null when the complex tool throws or has no module for the address.
     * supportsFormat04DTC then falls back to the vehicle read.
     */
    private Module getModule(final Application selfTestApp, final int nodeAddress) {
        Module module = null;
        try {
            module = commandInvoker.invoke(new GetModuleForComplexTool(nodeAddress, selfTestApp));
        } catch (ComplexToolException e) {
            LOG.error("complex tool exception:", e);
        }
        return module;
    }

    /**
     * Reads DTC Snapshot Data for a list of DTCs
     */
    @SuppressWarnings("unchecked")
    private void readDtcSnapshotData(VehicleData vehicleData) throws VehicleCommsException {

        // Requests snapshot data for every stored DTC of every responding module in one command.
        // The replies are merged into the matching stored DTC objects. The VW flag is passed per
        // request, so the command can treat VW vehicles differently.
        final List<BaseModule> respondingModules = getRespondingModules();
        DTCSnapShotCommand snapshotCmd = new DTCSnapShotCommand();

        for (BaseModule module : respondingModules) {
            for (DiagnosticTroubleCode dtcObj : module.getDiagnosticTroubleCodes()) {
                byte[] dtcVal = dtcObj.getValue();
                // Only DTCs with at least three value bytes are sent, and the first three bytes
                // identify the code in the request.
                if (dtcVal.length > 2) {
                    snapshotCmd.addModuleForDTCRequest(module.getAddress(), module.getNetworkProtocol(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS,
                            dtcVal[0], dtcVal[1], dtcVal[2], vehicleData.getVehicleManufacturer().equals(VehicleManufacturer.VW));
                }
            }
        }
        List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(snapshotCmd);

        // The command returns new DTC objects. Their snapshot lists are copied onto the DTCs the
        // modules already hold.
        addSnapShotDTCDataIntoBaseModule(dtcs);
    }

    /**
     * Adds DTCs Snapshot Data into respective modules DTC List
     */
    private void addSnapShotDTCDataIntoBaseModule(List<DiagnosticTroubleCode> dtcs) {
        // Routes each returned DTC to the responding module with the same address and network
        // protocol. A DTC from a module that is no longer responding is dropped.
        final List<BaseModule> respondingModules = getRespondingModules();

        for (BaseModule module : respondingModules) {
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                if (dtcObj.getModuleAddress() == module.getAddress() && dtcObj.getNetworkType().equals(module.getNetworkProtocol())) {
                    addSnapShotData(module, dtcObj);
                }
            }
        }
    }

    /**
     * Copies snapshot entries onto the first stored DTC of type CMDTC or HISTORICAL whose id
     * (ignoring case), status code and failure type all match. Only that first match receives
     * data. A returned DTC that matches nothing is ignored.
     */
    private void addSnapShotData(BaseModule module, DiagnosticTroubleCode dtcObj) {
        List<DiagnosticTroubleCode> modDTC = module.getDiagnosticTroubleCodes();

        for (DiagnosticTroubleCode mdtc : modDTC) {
            if (((mdtc.getDtcType().equals(DTCType.CMDTC) || mdtc.getDtcType().equals(DTCType.HISTORICAL))
                    && mdtc.getDtcId().equalsIgnoreCase(dtcObj.getDtcId())) && mdtc.getStatusCode().equals(dtcObj.getStatusCode())
                    && (mdtc.getFailureType().equals(dtcObj.getFailureType()))) {
                for (DSPSnapShotData snapData : dtcObj.getSnapShotList()) {
                    mdtc.addSnapShotData(snapData);
                }
                break;
            }
        }
    }

    /**
     * Function to send a FuncRetrieveDTCCommand and collect DiagnosticTroubleCodes from each responding module
     */
    @SuppressWarnings("unchecked")
    private void readAllDtcFunctional() throws VehicleCommsException {
        // One functional request covers every responding module. The replies are matched back by
        // module address and network protocol.
        long startTime = System.currentTimeMillis();
        final List<BaseModule> respondingModules = getRespondingModules();
        FuncRetrieveDTCCommand retDTCcmd = new FuncRetrieveDTCCommand();
        for (BaseModule module : respondingModules) {
            retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), module.getAddress(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
        }
        List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);

        for (BaseModule module : respondingModules) {
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                if (dtcObj.getModuleAddress() == module.getAddress() && dtcObj.getNetworkType().equals(module.getNetworkProtocol())) {
                    // Each DTC keeps a back-reference to its module, which later steps such as the
                    // mode 2 read rely on through module.getVehMan.
                    dtcObj.setModule(module);
                    module.addDiagnosticTroubleCode(dtcObj);

                    LOG.debug("Module:{} , DTC :{} , FT {} ", dtcObj.getModuleAddress(), dtcObj.getCodeAsString(), dtcObj.getFailureType());

                }
            }
            // Only logs. A module without DTCs is still kept and processed by the later steps.
            if (module.getDiagnosticTroubleCodes().isEmpty()) {
                LOG.debug("Module: {} - No DTCs found.", module.getAddressAsString());
            }
        }
        LOG.debug("*****[SELTTEST SEVICE] readAllDtcFunctional() took {} ms *****", (System.currentTimeMillis() - startTime));
    }

    /**
     * Function to send Historical DTC command physical and collect DiagnosticTroubleCodes from key state module
     */
    @SuppressWarnings("unchecked")
    private void readHistoricalDTCPhysical() throws VehicleCommsException {
        // Historical DTCs are read physically from the key-state node only, which
        // getKeyStateNodeAddress picks from the vehicle data.
        long startTime = System.currentTimeMillis();
        RetrieveDTCCommand retDTCcmd = new RetrieveDTCCommand();
        retDTCcmd.setbHistoricalDTC(true);
        // getModule returns a non-responding module when no responding one has that address, so
        // the request can target a silent node.
        BaseModule module = getModule(getKeyStateNodeAddress());
        if (module != null) {
            retDTCcmd.addModuleForDTCRequest(module.getAddress(), module.getNetworkProtocol(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, true);
        }
        // Invoked even when no module was added to the command. The results are merged only when a
        // module was found.
        List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        LOG.debug("Historical DTC Data");
        if (module != null) {
            // Merged with duplicate removal, because the functional read may already hold the same
            // codes for this module.
            addnewDTCIntoModule(dtcs, module);
        }
        LOG.debug("*****[SELTTEST SEVICE] readHistoricalDTCPhysical() took {} ms *****", (System.currentTimeMillis() - startTime));
    }

    /**
     * Function to send a FuncRetrievePermanentDTCCommand and collect a DiagnosticTroubleCodes
     */
    @SuppressWarnings("unchecked")
    private void readPermanentDtcFunctional() throws VehicleCommsException {
        // Permanent DTCs are requested for legacy OBD modules on the HS network only. Each module
        // address is translated by getobdAddress, so the VW PCM node is sent as 0x7E0.
        long startTime = System.currentTimeMillis();
        FuncRetrievePermanentDTCCommand retDTCcmd = new FuncRetrievePermanentDTCCommand();
        for (BaseModule module : legacyOBDModules) {
            if (module.getNetworkProtocol() == VehicleNetwork.HS) {
                int moduleAddr = getobdAddress(module.getAddress());
                retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), moduleAddr, module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
            }
        }
        List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        LOG.debug("Permanent DTC Data");
        // Matching uses the translated address as well, because replies carry the address that was
        // requested. Modules on other networks are also scanned but have no requests to match.
        for (BaseModule module : legacyOBDModules) {
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                int moduleAddr = getobdAddress(module.getAddress());
                if (dtcObj.getModuleAddress() == moduleAddr && dtcObj.getNetworkType().equals(module.getNetworkProtocol())) {
                    dtcObj.setModule(module);
                    module.addDiagnosticTroubleCode(dtcObj);
                    LOG.debug("Module:{} , DTC :{} , FT {} ", dtcObj.getModuleAddress(), dtcObj.getCodeAsString(), dtcObj.getFailureType());
                }
            }
            if (module.getDiagnosticTroubleCodes().isEmpty()) {
                LOG.debug("Module: {} - No DTCs found.", module.getAddressAsString());
            }
        }
        LOG.debug("*****[SELTTEST SEVICE] readPermanentDtcFunctional() took {} ms *****", (System.currentTimeMillis() - startTime));
    }

    /**
     * Same pattern as readPermanentDtcFunctional, applied to format 04 modules that are on HS and
     * have the GGDS specification. Replies are added to each module's DTC list without duplicate
     * checks.
     */
    @SuppressWarnings("unchecked")
    private void readUDSPermanentDtcFunctional() throws VehicleCommsException {
        long startTime = System.currentTimeMillis();
        RetrieveUDSPermanentDTCCommand retDTCcmd = new RetrieveUDSPermanentDTCCommand();
        for (BaseModule module : obdUDSModules) {
            if ((module.getNetworkProtocol() == VehicleNetwork.HS) && (module.getSpec().equals(SpecificationCategory.GGDS))) {
                int moduleAddr = getobdAddress(module.getAddress());
                retDTCcmd.addModuleForDTCRequest(module.getNetworkProtocol(), moduleAddr, module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS);
            }
        }
        List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        LOG.debug("Permanent DTC Data");
        for (BaseModule module : obdUDSModules) {
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                int moduleAddr = getobdAddress(module.getAddress());
                if (dtcObj.getModuleAddress() == moduleAddr && dtcObj.getNetworkType().equals(module.getNetworkProtocol())) {
                    dtcObj.setModule(module);
                    module.addDiagnosticTroubleCode(dtcObj);
                    LOG.debug("Module:{} , DTC :{} , FT {} ", dtcObj.getModuleAddress(), dtcObj.getCodeAsString(), dtcObj.getFailureType());
                }
            }
            if (module.getDiagnosticTroubleCodes().isEmpty()) {
                LOG.debug("Module: {} - No DTCs found.", module.getAddressAsString());
            }
        }
        LOG.debug("*****[SELTTEST SEVICE] readPermanentDtcFunctional() took {} ms *****", (System.currentTimeMillis() - startTime));
    }

    /**
     * Function to send a Mode2DTCCommand and collect DiagnosticTroubleCodes
     */
    @SuppressWarnings("unchecked")
    private void readMode2DtcFunctional(final ServiceProcessor stsrv) throws VehicleCommsException {
        // Mode 2 requests carry, per module, the list of its confirmed (CMDTC) codes. Only legacy
        // OBD modules at translated addresses 0x7E0–0x7E7 that already hold DTCs take part.
        // Freeze-frame requesting is switched off on the service processor first.
        long startTime = System.currentTimeMillis();
        Mode2DTCCommand retDTCcmd = new Mode2DTCCommand();
        stsrv.requestFreezeFrameData(false);
        for (BaseModule module : legacyOBDModules) {
            int moduleAddr = getobdAddress(module.getAddress());
            if (moduleAddr >= PCM_MODULE_ADDR && moduleAddr <= PCM_MODULE_ADDR + 7) {
                // A module whose DTCs are all non-CMDTC is still added, with an empty code list.
                if (!module.getDiagnosticTroubleCodes().isEmpty()) {

                    List<String> dspContDtcs = new ArrayList<>();

                    for (DiagnosticTroubleCode dspDTC : module.getDiagnosticTroubleCodes()) {
                        final DTC code = new DTC();
                        // VW codes with at least three value bytes are passed through
                        // setDTCInfoForVW and sent in transformed form. Others use the formatted
                        // code. Both are upper-cased with Locale.US so the result does not depend
                        // on the default locale.
                        if (module.getVehMan().equals(VehicleManufacturer.VW) && dspDTC.getValue().length > 2) {
                            setDTCInfoForVW(code, dspDTC);
                            if (dspDTC.getDtcType().equals(DTCType.CMDTC) && code.getDTCTransform() != null) {
                                dspContDtcs.add(code.getDTCTransform().toUpperCase(Locale.US));
                            }
                        } else {
                            if (dspDTC.getDtcType().equals(DTCType.CMDTC)) {
                                dspContDtcs.add(dspDTC.getFormattedCode().toUpperCase(Locale.US));
                            }
                        }
                    }

                    retDTCcmd.addModuleForDTCRequest(moduleAddr, module.getNetworkProtocol(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, dspContDtcs);
                }
            }
        }
        List<DiagnosticTroubleCode> dtcs = commandInvoker.invoke(retDTCcmd);
        LOG.debug("Mode 2 DTC Data");
        for (BaseModule module : legacyOBDModules) {
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                int moduleAddr = getobdAddress(module.getAddress());
                if (dtcObj.getModuleAddress() == moduleAddr && dtcObj.getNetworkType().equals(module.getNetworkProtocol())) {
                    dtcObj.setModule(module);
                    module.addDiagnosticTroubleCode(dtcObj);
                    LOG.debug("Module:{} , DTC :{} , FT {} ", dtcObj.getModuleAddress(), dtcObj.getCodeAsString(), dtcObj.getFailureType());
                }
            }
            if (module.getDiagnosticTroubleCodes().isEmpty()) {
                LOG.debug("Module: {} - No DTCs found.", module.getAddressAsString());
            }
        }
        LOG.debug("*****[SELTTEST SEVICE] readMode2DtcFunctional() took {} ms *****", (System.currentTimeMillis() - startTime));

    }

    /**
     * Fills the DTC bean with "dtc_" followed by the first six characters of the code with spaces
     * removed, upper-cased. For example "12 34 56 08" gives "dtc_123456". The failure type is
     * trimmed and upper-cased when present; otherwise the bean's failure type is left unset.
     */
    private static void setDTCInfoForVW(DTC code, DiagnosticTroubleCode dtc) {
        String dtcId = "dtc_" + dtc.getCodeAsString().replace(" ", "").substring(0, 6).toUpperCase(Locale.ENGLISH);
        code.setDTCId(dtcId);
        if (dtc.getFailureType() != null) {
            code.setDTCFailureType(dtc.getFailureType().trim().toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Looks up a DTC by id in the MDX data for a node, using a new data-collection Application
     * each call and the CommandInvoker from ServiceHelper. Returns null when no helper exists for
     * the node or when either MDX exception occurs. Both exceptions are logged, the lookup failure
     * at error level.
     */
    public static Dtc validateDTCInMdx(String dtcId, DiagnosticTroubleCode dspDTC, int nodeAddress) {

        final Application application = new ApplicationBuilder("JavaNTest", "", "").setTitle("Network Test")
                .setFunctionType(OTXFunctionType.DATA_COLLECTION)
                .buildVehicleIDApplication();
        try {
            CommandInvoker commandInvoker = ServiceHelper.getService(CommandInvoker.class);
            MdxHelper mdxHelper = commandInvoker.invoke(new GetMdxHelper(nodeAddress, application));
            if (mdxHelper == null) {
                return null;
            }
            return mdxHelper.getDtcById(dtcId);
        } catch (MdxServiceException e) {
            LOG.warn("Could not obtain MDX helper for module: {}, {}", nodeAddress, e.getMessage());
        } catch (MdxResolutionException e) {
            LOG.error("DTC id is not present in MDX :", e);
        }
        return null;
    }

    /**
     * Adds returned DTCs for this module unless a stored DTC has the same code string ignoring
     * case. A code found both in the functional read and in the historical read is therefore kept
     * once, in its first form. Every matching DTC gets its module set even when skipped.
     */
    private void addnewDTCIntoModule(List<DiagnosticTroubleCode> dtcs, BaseModule module) {
        for (DiagnosticTroubleCode dtcObj : dtcs) {
            if (dtcObj.getModuleAddress() == module.getAddress() && dtcObj.getNetworkType().equals(module.getNetworkProtocol())) {
                boolean bDTCAlreadyExist = false;
                dtcObj.setModule(module);
                List<DiagnosticTroubleCode> moduleExistingDTCs = module.getDiagnosticTroubleCodes();
                for (DiagnosticTroubleCode moduleDtcObj : moduleExistingDTCs) {
                    // Only the code string is compared. Two entries with the same code but
                    // different status or failure type count as the same.
                    if (moduleDtcObj.getCodeAsString().compareToIgnoreCase(dtcObj.getCodeAsString()) == 0) {
                        bDTCAlreadyExist = true;
                        break;
                    }
                }
                if (bDTCAlreadyExist == false) {
                    module.addDiagnosticTroubleCode(dtcObj);
                    LOG.debug("Historical DTC Module:{} , DTC :{} , FT {} ", dtcObj.getModuleAddress(), dtcObj.getCodeAsString(), dtcObj.getFailureType());
                }
            }
        }
        if (module.getDiagnosticTroubleCodes().isEmpty()) {
            LOG.debug("Module: {} - No DTCs found.", module.getAddressAsString());
        }
    }

    /**
     * Sends read multiple data identifiers to all modules.  Modifies modules data and equipped fields
     * based on if data was received
     */
    public void discoverRespondingModules() throws VehicleCommsException {
        // Starts a fresh test response list in the vehicle's EVIS data, resets every module and
        // probes all of them with DID 0xD100. Whether a module answers sets the responding flags
        // the rest of this class filters on. Any exception, including a runtime one, is rethrown
        // as VehicleCommsException.
        final CommandInvoker invoker = ServiceHelper.getService(CommandInvoker.class);
        final VehicleData vehicleData = invoker.invoke(new GetVehicleData());

        final EvisData evisData = vehicleData.getEvisData();
        final TestResponseList testResponseList = new TestResponseList();
        evisData.setTestResponseList(testResponseList);

        try {

            // Reset runs before the probe so responding flags from an earlier run cannot carry
            // over.
            for (BaseModule module : modules) {
                module.reset();
            }
            comms.readDataByIdentifierMultipleModules(modules, 0xD100);
            // For VW, each module still silent after the probe is probed again on its own. A
            // module that answered still triggers a call, with an empty list.
            if (vehMan == VehicleManufacturer.VW) {
                for (BaseModule module : modules) {
                    List<BaseModule> notRespModules = new ArrayList<>();
                    if (!module.isResponding()) {
                        LOG.info("VW - Not responding module {} - {} found!! Retrying again", module.getAddress(), module.getName());
                        notRespModules.add(module);
                    }
                    comms.readDataByIdentifierMultipleModules(notRespModules, 0xD100);
                }
            }

            // Each sub-node is reset, and the DID list kept is that of the last sub-node in the
            // list. Every DID in that list is then requested from all sub-nodes together.
            List<DataIdentifier> dataIdentifiers = null;
            for (SubNodeModule module : subNodeModules) {
                module.reset();
                dataIdentifiers = module.getDataIdentifiers();
            }
            // Null when there are no sub-nodes, so no sub-node request is sent.
            if (dataIdentifiers != null) {
                for (DataIdentifier did : dataIdentifiers) {
                    comms.readDataByIdentifierMultipleSubNodeModules(subNodeModules, did.getId());
                }
            }
        } catch (Exception e) {
            LOG.error("Error discovering modules", e);
            throw new VehicleCommsException("Error discovering module", e);
        }
    }

    /**
     * An interrupt ends the pause early. It is logged, and its status is restored.
     */
    private void wait(int milliseconds) {
        // Blocks the calling thread for the full period unless interrupted.
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            LOG.error("Exception", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clears each given module's DTC list, asks each module to request its DTCs, then drains the
     * replies queued on all configured networks and dispatches them through notifyMessageReceived.
     * A comms failure is logged and leaves partly filled lists.
     */
    public void readAllDiagnosticTroubleCodes(List<BaseModule> modules) {
        try {
            for (BaseModule module : modules) {
                module.getDiagnosticTroubleCodes().clear();
                module.requestDiagnosticTroubleCodes();
            }

            // Replies are collected only after all requests are sent, so every module's answer is
            // read from the shared incoming queue.
            List<VehicleMessage> messages = comms.flushIncomingMessages(networkProtocols);
            for (VehicleMessage message : messages) {
                notifyMessageReceived(message);
            }
        } catch (VehicleCommsException e) {
            LOG.error("Error reading all daignostic trouble codes", e);
        }
    }

    /**
     * Clears the stored DTCs of every module.
     */
    public void clearExistingDTC() {
        // Covers the main module list only; sub-nodes keep their DTCs.
        for (BaseModule module : modules) {
            module.getDiagnosticTroubleCodes().clear();
        }
    }

    /**
     * Reads DID 0xF190 from every module and groups the modules by the 17-character VIN each
     * returned. More than one key means modules disagree. When no module returns a valid VIN, the
     * first module at address 0x7E0 is asked with a mode 9 request instead. The result may be
     * empty.
     */
    public Map<String, List<Module>> readVins() throws VehicleCommsException {
        List<Integer> addressesToRead = new ArrayList<>();
        for (BaseModule module : modules) {
            addressesToRead.add(module.getAddress());
        }

        Map<String, List<Module>> modulesByVin = new HashMap<>();


        List<VehicleNetwork> protocols = new ArrayList<>();

        // Requests are sent per network with all of that network's addresses at once, so each
        // protocol gets one request call.
        Map<VehicleNetwork, List<BaseModule>> protocolModuleMap = new HashMap<>();
        for (BaseModule module : modules) {
            if (!protocolModuleMap.containsKey(module.getNetworkProtocol())) {
                protocolModuleMap.put(module.getNetworkProtocol(), new ArrayList<>());
            }

            if (!protocols.contains(module.getNetworkProtocol())) {
                protocols.add(module.getNetworkProtocol());
            }

            protocolModuleMap.get(module.getNetworkProtocol()).add(module);
        }

        for (Map.Entry<VehicleNetwork, List<BaseModule>> entry : protocolModuleMap.entrySet()) {
            VehicleNetwork protocol = entry.getKey();
            List<Integer> moduleAddresses = new ArrayList<>();
            for (BaseModule module : entry.getValue()) {
                moduleAddresses.add(module.getAddress());
            }
            comms.requestDataByIdentifier(protocol, moduleAddresses, 0xF190);
        }
        // Pauses 200 ms after the requests so replies can arrive before the queue is drained.
        wait(200);

        // At most one message per module is expected, so the number of modules is passed as the
        // count.
        List<VehicleMessage> messages = comms.flushIncomingMessages(getNetworkProtocols(), modules.size());
        for (VehicleMessage message : messages) {
            // A reply needs more than 17 bytes to contain a VIN after the 7-byte prefix skipped
            // below.
            if (message.getData().length > 17) {
                // Everything from index 7 onward is treated as the VIN. For a 24-byte reply that
                // is exactly 17 bytes. Longer replies only pass the length check if their extra
                // bytes are trimmed away by convertBytesToAscii.
                byte[] vinBytes = Arrays.copyOfRange(message.getData(), 7, message.getData().length);
                String cReadVin = convertBytesToAscii(vinBytes);

                // Only 17 ASCII letters or digits count as a VIN. Anything else is logged and
                // skipped.
                if (cReadVin.length() == 17 && cReadVin.matches("[A-Za-z0-9]+")) {
                    // The module address is derived from the reply's message ID, for example 0x7E8
                    // becomes 0x7E0, and is looked up in addressesToModules.
                    int moduleAddress = getResponseModuleAddr(message);
                    BaseModule vinModule = addressesToModules.get(moduleAddress);
                    if (vinModule != null) {
                        // Modules reporting the same VIN share one list.
                        List<Module> modules = modulesByVin.computeIfAbsent(cReadVin, k -> new ArrayList<>());
                        modules.add(new Module(moduleAddress, vinModule.getName()));
                    } else {
                        LOG.warn("No module found for address {} of VIN response {}", moduleAddress, message.getMessageId());
                    }
                } else {

                    LOG.warn("Invalid VIN read from module {}", message.getMessageId());
                }
            }
        }

        // The fallback runs only when no module produced a valid VIN, not when some modules
        // failed.
        if (modulesByVin.size() == 0) {
            LOG.info("No modules support 0xF190 or no response received, fallback to mode 9 VIN request");
            for (BaseModule module : modules) {
                try {
                    if (module.getAddress() == PCM_MODULE_ADDR) {
                        String mode9Vin = mode9VinFallback(module);
                        if (mode9Vin != null) {
                            List<Module> modules = modulesByVin.computeIfAbsent(mode9Vin, k -> new ArrayList<>());
                            int moduleAddress = module.getAddress();
                            modules.add(new Module(moduleAddress, module.getName()));
                        }
                        // Only the first module at 0x7E0 is tried, whether or not its mode 9 read
                        // returns a VIN. A VehicleCommsException skips this break, so a later
                        // module at the same address is tried next.
                        break;
                    }
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading VIN using mode 9 fallback", e);
                }
            }
        }
        LOG.info("Returning {} vins", modulesByVin.size());
        return modulesByVin;
    }

    /**
     * Requests the Vehicle ID from the PCM with an OBD mode 9 request.
     * Used when no module answers the 0xF190 request.
     *
     * @param pcm - Powertrain Control Module
     * @return Vehicle ID, or null if none could be read
     * @throws VehicleCommsException
     */

    public String mode9VinFallback(BaseModule pcm) throws VehicleCommsException {

        // Returns null when there is no reply, the reply is 23 bytes or shorter, or the extracted
        // text is not a 17-character alphanumeric string. Each case is logged.
        final VehicleMessage mode9VinMessages = comms.readMode9Vin(pcm.getNetworkProtocol(), pcm.getAddress());

        if (mode9VinMessages == null) {
            LOG.warn("Mode 9 VIN response is null - no response received from PCM");
        } else {
            final byte[] responseData = mode9VinMessages.getData();
            LOG.info("Mode 9 response received - Message ID: 0x{}, Data length: {}",
                    Integer.toHexString(mode9VinMessages.getMessageId()).toUpperCase(),
                    responseData.length);
            if (responseData.length > 23) {
                // Takes exactly bytes 7 to 23, 17 bytes, and ignores anything after them.
                byte[] vinBytes = Arrays.copyOfRange(responseData, 7, 24);
                String cReadVin = convertBytesToAscii(vinBytes);
                LOG.info("Converted VIN string: '{}' (length: {})", cReadVin, cReadVin.length());

                if (cReadVin.length() == 17 && cReadVin.matches("[A-Za-z0-9]+")) {
                    LOG.info("Returning Mode 9 VIN: {}", cReadVin);
                    return cReadVin;
                } else {
                    LOG.warn("Invalid VIN read from module {}, VIN length: {}, VIN: '{}', matches alphanumeric: {}",
                            mode9VinMessages.getMessageId(),
                            cReadVin.length(),
                            cReadVin,
                            cReadVin.matches("[A-Za-z0-9]+"));
                }
            } else {
                LOG.warn("Mode 9 response data too short - Expected > 23 bytes, got {} bytes", responseData.length);
            }
        }
        return null;
    }

    /**
     * Picks a module and DID list by vehicle type and stops at the first positive reply. JV
     * vehicles use node 0x714, or a fixed map of alternative nodes and DIDs when 0x714 is absent.
     * Other vehicles use 0x720, with 0x7D0 and DID 0x404C as the fallback. All read errors are
     * logged and never thrown, so the caller continues without an odometer.
     */
    private void readOdometer() {

        final VehicleData vehMan = commandInvoker.invoke(new GetVehicleData());
        final VehicleManufacturer vehicleManufacturer = vehMan.getVehicleManufacturer();

        // The local named vehMan holds VehicleData and shadows the field of the same name. Only
        // the manufacturer taken from it is passed on.
        BaseModule module = vehMan.isJVVehicle() ? getModule(0x714) : getModule(0x720);
        BaseModule altModule = getModule(0x7D0);
        boolean odometerRead = false;

        // Only a JV vehicle without a 0x714 module tries the alternative map.
        if (vehMan.isJVVehicle() && module == null) {
            Map<Integer, Integer> moduleDIDmap = new HashMap<>();

            moduleDIDmap.put(0x0716, 0x404C);
            moduleDIDmap.put(0x0760, 0x404C);
            moduleDIDmap.put(0x2203, 0x18040009);
            moduleDIDmap.put(0x0710, 0x0869);
            moduleDIDmap.put(VW_PCM_NODE_ADDR, 0x295A);

            // HashMap iteration order is not defined, so the order in which the alternative nodes
            // are tried is not fixed. After the loop, module holds the last node looked up.
            for (int moduleId : moduleDIDmap.keySet()) {
                module = getModule(moduleId);
                try {
                    if (module != null && readOdometer(module, moduleDIDmap.get(moduleId), vehicleManufacturer)) {
                        odometerRead = true;
                        break;
                    }
                } catch (VehicleCommsException e) {
                    LOG.error("Error reading odometer", e);
                }
            }
        }

        try {
            // A module left over from an unsuccessful alternative-map loop is tried again here
            // with the standard DID list.
            if (module != null && !odometerRead) {
                // JV vehicles that are not JMC read DID 0x2203 only. Everything else tries four
                // DIDs in order, stopping at the first positive reply.
                int[] odoDids = vehMan.isJVVehicle() && !vehMan.isJMCVehicle()? new int[] { 0x2203 } : new int[]{ 0x404C, 0x61BB, 0x6180, 0x6182 };
                for (int odoDid : odoDids) {
                    if (readOdometer(module, odoDid, vehicleManufacturer)) {
                        return;
                    }
                }
            } else if (altModule != null && !vehMan.isJVVehicle() && !odometerRead) {
                readOdometer(altModule, 0x404C, vehicleManufacturer);
            } else {
                LOG.debug("Unable to locate module to read odometer");
            }
        } catch (VehicleCommsException e) {
            LOG.error("Error reading odometer", e);
        }
    }

    /**
     * Reads one odometer DID with the VW read or the generic read depending on vehMan. Returns
     * true and replaces odometerReading only for a non-negative reply. A negative reply is logged
     * as hex and a null reply is ignored; both return false. As a side effect, the vehMan field is
     * overwritten with the argument.
     */
    public boolean readOdometer(BaseModule module, int odoDid, VehicleManufacturer vehMan) throws VehicleCommsException {
        VehicleMessage message;
        // Stored before the read, so even a failed read changes what discoverRespondingModules
        // decides for VW.
        this.vehMan = vehMan;
        if (vehMan == VehicleManufacturer.VW) {
            message = comms.readDataByIdentifierVW(module.getNetworkProtocol(), module.getAddress(), odoDid);
        } else {
            message = comms.readDataByIdentifier(module.getNetworkProtocol(), module.getAddress(), odoDid);
        }
        if (message != null) {
            if (!message.isNegativeResponse()) {
                int messageLength = message.getData().length;
                // The first 7 bytes of the reply are skipped, and everything after them is passed
                // to OdometerReading.
                byte[] odoBytes = Arrays.copyOfRange(message.getData(), 7, messageLength);
                odometerReading = new OdometerReading(odoBytes);
                // VW readings, and JMC readings from nodes 0x716 or 0x760 only, get a
                // manufacturer-specific value conversion. Other nodes keep the default.
                if (vehMan == VehicleManufacturer.VW) {
                    odometerReading.setOdometerValueForVW();
                } else if (vehMan == VehicleManufacturer.JMC && (module.getAddress() == 0x716 || module.getAddress() == 0x760)) {
                    odometerReading.setOdometerValueForJMC();
                }
                LOG.debug("ODO READ RESPONSE {} km", odometerReading.getValueAsInteger());
                return true;
            } else {
                StringBuilder sb = new StringBuilder();
                for (byte b : message.getData()) {
                    sb.append(String.format("%02x ", b & 0xff));
                }
                String dataString = sb.toString().toUpperCase(Locale.ENGLISH);
                LOG.debug("ODO DID {} READ RESPONSE {}", java.lang.Integer.toHexString(odoDid), dataString);
            }
        }
        return false;
    }

    /**
     * A DID is skipped when its id string contains an 'x' or 'X' in any case, or when it is marked
     * as configuration.
     */
    private boolean isDidIgnoredForNetworkTest(DataIdentifier did) {
        return did.getIdAsString().toUpperCase(Locale.ENGLISH).contains("X") || did.isConfig();
    }

    /**
     * A disconnect failure is only logged at debug, so callers continue as if the channel were
     * closed.
     */
    public void cleanUp() {
        try {
            comms.disconnect();
        } catch (VehicleCommsException e) {
            LOG.debug("Unable to disconnect channel", e);
        }
    }

    public VehicleCommunication getVehicleCommunication() {
        return comms;
    }

    /**
     * Offers the message to modules in list order and stops at the first module that accepts it.
     * Sub-nodes are not offered the message.
     */
    public void notifyMessageReceived(VehicleMessage message) {
        for (BaseModule module : modules) {
            if (module.notifyMessageReceived(message)) {
                break;
            }
        }
    }

    /**
     * Sub-node modules go to their own list and are not indexed by address. All other modules are
     * appended and indexed, and a later module at the same address replaces the earlier entry in
     * addressesToModules.
     */
    public void addModule(BaseModule module) {
        if (module instanceof SubNodeModule) {
            subNodeModules.add((SubNodeModule) module);
        } else {
            modules.add(module);
            addressesToModules.put(module.getAddress(), module);
        }
    }

    /**
     * No duplicate check is made; adding a module twice makes it appear twice in fullNTModules.
     */
    public void addFullNTModule(BaseModule module) {
        fullNTModules.add(module);
    }

    /**
     * Returns the internal list itself, so callers' changes affect every method here.
     */
    public List<BaseModule> getModules() {
        return modules;
    }

    public List<BaseModule> getFullNtModules() {
        return fullNTModules;
    }

    public List<SubNodeModule> getSubNodes() {
        return subNodeModules;
    }

    /**
     * Returns a new list each call, filtered on the modules' equipped flag. It is used by
     * checkAnyModuleNotRespond.
     */
    public List<BaseModule> getEquippedModules() {
        List<BaseModule> equippedModules = new ArrayList<>();
        for (BaseModule module : modules) {
            if (module.isEquipped()) {
                equippedModules.add(module);
            }
        }
        return equippedModules;
    }

    /**
     * Returns a new list each call, reflecting the responding flags at that moment. Most DTC steps
     * take their own snapshot at the start.
     */
    public List<BaseModule> getRespondingModules() {
        List<BaseModule> respondingModules = new ArrayList<>();
        for (BaseModule module : modules) {
            if (module.isResponding()) {
                respondingModules.add(module);
            }
        }
        return respondingModules;
    }

    /**
     * When several modules share an address, a responding one is preferred. Otherwise the first
     * one in list order is returned, and null when no module has the address.
     */
    public BaseModule getModule(int address) {
        BaseModule moduleToReturn = null;
        for (BaseModule module : modules) {
            if (module.getAddress() == address) {
                if (module.isResponding()) {
                    return module;
                } else if (moduleToReturn == null) {
                    moduleToReturn = module;
                }
            }
        }
        return moduleToReturn;
    }

    /**
     * Same preference rule as getModule(int), with the network protocol also required to match.
     */
    public BaseModule getModule(int address, VehicleNetwork networkType) {
        BaseModule moduleToReturn = null;
        for (BaseModule module : modules) {
            if (module.getAddress() == address && module.getNetworkProtocol() == networkType) {
                if (module.isResponding()) {
                    return module;
                } else if (moduleToReturn == null) {
                    moduleToReturn = module;
                }
            }
        }
        return moduleToReturn;
    }

    /**
     * Same preference rule over the sub-node list only.
     */
    public SubNodeModule getSubModule(int address, VehicleNetwork networkType) {
        SubNodeModule moduleToReturn = null;

        for (SubNodeModule module : subNodeModules) {
            if (module.getAddress() == address && module.getNetworkProtocol() == networkType) {
                if (module.isResponding()) {
                    return module;
                } else if (moduleToReturn == null) {
                    moduleToReturn = module;
                }
            }
        }
        return moduleToReturn;
    }

    public OdometerReading getOdometerReading() {
        return odometerReading;
    }

    public String getVin() {
        return vin;
    }

    public List<VehicleNetwork> getNetworkProtocols() {
        return networkProtocols;
    }

    /**
     * Logs the VIN, the odometer and each module's state. Responding modules show DIDs and DTCs
     * when they are in fullNTModules or a full network test has run. Otherwise they show the
     * light-test note. Sub-nodes show DIDs whenever they respond.
     */
    public void logVehicleData() {
        LOG.info("Data Collected for VIN: {}", vin);
        if (odometerReading != null) {
            LOG.info("   Odometer: {}", odometerReading.getValueAsString());
        }

        for (BaseModule module : getModules()) {
            LOG.info("   {} - {}", module.getName(), module.getAddressAsString());

            // A module in fullNTModules shows full data even after a light test, because its DIDs
            // were read there.
            if ((module.isResponding() && fullNTModules.contains(module)) || (module.isResponding() && !runLightNT)) {

                LOG.info("      Data Identifiers:");
                for (DataIdentifier did : module.getDataIdentifiers()) {
                    for (Subfield subfield : did.getSubfields()) {
                        LOG.info("         {}: {}", did.getIdAsString(), subfield.getDataFormatted());
                    }
                }

                if (module.getDiagnosticTroubleCodes().size() > 0) {
                    LOG.info("      Diagnostic Trouble Codes:");
                    for (DiagnosticTroubleCode code : module.getDiagnosticTroubleCodes()) {
                        LOG.info("         {}", code.getFormattedCode());
                    }
                }
            } else if (module.isResponding() && runLightNT) {
                // Reached only for responding modules that are neither in fullNTModules nor
                // covered by a full test.
                LOG.info("Light network test ran. No dids read for module");

            } else {
                LOG.info("Not responses");
            }
        }
        for (SubNodeModule module : getSubNodes()) {
            LOG.info("   {} - {}", module.getName(), module.getAddressAsString());

            if (module.isResponding()) {

                LOG.info("      Data Identifiers:");
                for (DataIdentifier did : module.getDataIdentifiers()) {
                    for (Subfield subfield : did.getSubfields()) {
                        LOG.info("         {}: {}", did.getIdAsString(), subfield.getDataFormatted());
                    }
                }
            } else {
                LOG.info("Not responses");
            }
        }
    }

    /**
     * Turns each byte into a char directly, without a character set. A byte at or above 0x80
     * becomes a char from U+FF80 upward and fails the later alphanumeric check. The result is
     * upper-cased and trimmed, so padding spaces or control bytes at the ends are removed before
     * the length check.
     */
    private String convertBytesToAscii(byte[] data) {
        StringBuilder output = new StringBuilder();
        for (byte element : data) {
            output.append((char) element);
        }
        return output.toString().toUpperCase(Locale.ENGLISH).trim();
    }

    /**
     * Formats bytes as upper-case hex separated by single spaces; for example {0x0A, 0xFF} gives
     * "0A FF". Null or empty input gives an empty string.
     */
    private String bytesToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i]));
            if (i < data.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Null until the first VirtualNetwork is constructed.
     */
    public static VirtualNetwork getInstance() {
        return instance;
    }

    /**
     * Looked up from ServiceHelper on every call rather than stored.
     */
    public static VehicleComms getVehicleComms() {
        return ServiceHelper.getService(J2534VehicleComms.class);
    }

    public static VehicleComms getVehicleDoipComms() {
        return ServiceHelper.getService(DoIPVehicleComms.class);
    }

    /**
     * Function to send a FuncReadPIDCommand for PID 0xDD00 to each responding module
     */
    private void readRealTimeCurrentFunctional(final ServiceProcessor stsrv) {
        // Clears the service processor's earlier real-time data, then sends one functional read of
        // PID 0xDD00 to all responding modules. Results are matched by address only and the first
        // match per module is logged. Nothing is stored here, and a failure is only logged.
        try {
            stsrv.clearRealTimeCurrentData();
            FuncReadPIDCommand retPIDcmd = new FuncReadPIDCommand();
            List<BaseModule> respondingModules = getRespondingModules();
            for (BaseModule module : respondingModules) {
                retPIDcmd.addModuleForPIDRequest(module.getNetworkProtocol(), module.getAddress(), module instanceof GgdsModule ? SpecificationCategory.GGDS : SpecificationCategory.GDS, 0xDD00);
            }
            final List<DSPReadPIDData> readPIDList = commandInvoker.invoke(retPIDcmd);
            LOG.debug("Read PID Data");
            for (BaseModule module : respondingModules) {
                for (DSPReadPIDData readPIDObj : readPIDList) {
                    if (readPIDObj.getModuleAddr() == module.getAddress()) {
                        LOG.debug("readRealTimeCurrentFunctional - Module:{},converted:{},Raw{}", readPIDObj.getModuleAddr(), readPIDObj.getConvertedValue(), readPIDObj.getRawByte());
                        break;
                    }
                }
            }
        } catch (VehicleCommsException e) {
            LOG.error("Error readRealTimeCurrentFunctional", e);
        }
    }

    /**
     * If at least one equipped module is reported as not responding, the key state is read once
     * and its result replaces the pass flag preset in executeSTServices. When all equipped modules
     * responded, the flag stays true.
     */
    private void checkAnyModuleNotRespond(final ServiceProcessor stsrv) {
        List<BaseModule> respondingModules = getEquippedModules();
        for (BaseModule module : respondingModules) {
            if (!stsrv.isModuleResponded(module.getAddress(), module.getNetworkProtocol(), true)) {
                stsrv.setNTKeyStatePassedFlag(checkKeyIsON(stsrv));
                break;
            }
        }
    }

    /**
     * Reads the key-state DID from the key-state node. It uses that module's network and
     * specification when the node exists, and HS with GGDS otherwise. responseVal stays -1 unless
     * a reply has a success NRC and a converted value; with several such replies, the last one
     * wins. validateKeyStateLevel then turns the value into key on or off.
     */
    private boolean checkKeyIsON(final ServiceProcessor serviceProcessor) {
        int responseVal = -1;
        final VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
        final int keyStateNodeAddr = getKeyStateNodeAddress();
        BaseModule keyStateModule = getModule(getKeyStateNodeAddress());
        VehicleNetwork protocol = VehicleNetwork.HS;
        SpecificationCategory spec = SpecificationCategory.GGDS;
        if (keyStateModule != null) {
            protocol = keyStateModule.getNetworkProtocol();
            spec = keyStateModule.getSpec();
        }

        final ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);
        readMultiplePIDsInput.addReadPIDInputData(protocol, spec, keyStateNodeAddr, getKeystateDidAddress());

        try {
            serviceProcessor.readPIDByIdentifier(readMultiplePIDsInput);
            final List<DSPReadPIDData> readPIDData = serviceProcessor.getReadPIDData();
            for (DSPReadPIDData readPID : readPIDData) {
                if (readPID.getNRC() != null && readPID.getNRC().name().equalsIgnoreCase("success") && readPID.getConvertedValue() != null) {
                    if (vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837) {
                        // For the V837 program the raw first byte is used instead of the converted
                        // value, mapped to 1 or 0 by getConvertedValue.
                        responseVal = getConvertedValue(readPID);
                    } else {
                        responseVal = Double.valueOf(readPID.getConvertedValue()).intValue();
                    }
                }
            }

        } catch (VehicleCommsException e) {
            LOG.error("checkKeyIsON", e);
        }

        LOG.debug("checkKeyIsON : KeyState DID Value is {}", responseVal);

        return validateKeyStateLevel(responseVal, vehicleData);
    }

    /**
     * For VehicleProgram.JMC_V837, only a value of exactly KEY_ON (1) means key on. For every
     * other program, any successful read with a non-negative value counts as key on, so a value of
     * 0 passes too. The failed-read sentinel -1 does not.
     */
    private boolean validateKeyStateLevel(int responseVal, VehicleData vehicleData) {
        if (vehicleData.getVehicleProgram() == (VehicleProgram.JMC_V837)) {
            if (responseVal == KEY_ON) {
                LOG.info("State is KEY ON");
                return true;
            } else {
                LOG.info("State is KEY OFF");
                return false;
            }
        } else {
            return responseVal > -1;
        }
    }

    /**
     * Maps the first raw byte to KEY_ON when it equals 0x82, otherwise to 0. For example 0x82
     * gives 1 and 0x02 gives 0. An empty raw array makes the index throw.
     */
    private int getConvertedValue(DSPReadPIDData readPID) {
        int level = 0;
        byte[] data = readPID.getRawByte();
        int responseVal = data[0] & 0xFF;
        if (responseVal == JMC_V837_KEY_ON) {
            level = KEY_ON;
        }
        return level;
    }

    /**
     * Chooses the key-state DID. The default applies to all vehicles; JMC vehicles choose by the
     * key-state module's specification; MEB vehicles always get their own DID, whatever was chosen
     * before.
     */
    private int getKeystateDidAddress() {
        int keyStateDid = KEYSTATE_DID;
        final VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        if (vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.JMC) {
            BaseModule keyStateModule = getModule(getKeyStateNodeAddress());
            // A JMC vehicle without a key-state module, or with a specification not listed below,
            // uses the GGDS_2 DID.
            keyStateDid = JMC_GGDS_2_KEYSTATE_DID;
            if (keyStateModule != null) {
                if (keyStateModule.getSpec() == SpecificationCategory.JMC_GGDS_2) {
                    keyStateDid = JMC_GGDS_2_KEYSTATE_DID;
                } else if (keyStateModule.getSpec() == SpecificationCategory.JMC_GGDS_3) {
                    keyStateDid = JMC_GGDS_3_KEYSTATE_DID;
                } else if (keyStateModule.getSpec() == SpecificationCategory.JMC_GGDS_4) {
                    if (vehicleManufacturer.getVehicleProgram() == VehicleProgram.JMC_V837) {
                        keyStateDid = JMC_GGDS4_V837_DID;
                    } else {
                        keyStateDid = JMC_GGDS_4_KEYSTATE_DID;
                    }
                } else {
                    LOG.info("Unsupported Specification category for the module spec");
                }
            } else {
                LOG.info("PCM module is not present");
            }
        }
        if (vehicleManufacturer.isMEBVehicle()) {
            keyStateDid = MEB_KEYSTATE_DID;
        }
        return keyStateDid;
    }

    /**
     * VW vehicles use VW_PCM_NODE_ADDR, the V837 program uses 0x7E2, and all others use 0x7E0.
     */
    public int getKeyStateNodeAddress() {
        final VehicleData vehicleData = commandInvoker.invoke(new GetVehicleData());
        if (vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW) {
            return VW_PCM_NODE_ADDR;
        }
        return vehicleData.getVehicleProgram() == VehicleProgram.JMC_V837 ? JMC_V837_NODE_ADDR : PCM_MODULE_ADDR;
    }

    public VehicleCommunication getComms() {
        return comms;
    }

    public boolean isLightNTRan() {
        return runLightNT;
    }

    public boolean isVehicleIdProcess() {
        return vehicleIdProcess;
    }

    public void setVehicleIdProcess(boolean vehicleIdProcess) {
        this.vehicleIdProcess = vehicleIdProcess;
    }

    public void setOdometerReading(final OdometerReading odometerReading) {
        this.odometerReading = odometerReading;
    }

    /**
     * Derives the requesting module's address from a reply's message ID. DoIP replies use the ID
     * as-is, and other networks subtract 0x08, so 0x7E8 gives 0x7E0. For VW vehicles, addresses
     * outside 0x7E0–0x7E7 are recomputed. For example 0x77A - 0x08 = 0x772 is outside the range
     * and becomes 0x77A - 0x6A = 0x710.
     */
    public int getResponseModuleAddr(final VehicleMessage message) {
        final VehicleData vehicleManufacturer = commandInvoker.invoke(new GetVehicleData());
        int moduleAddr;

        if (message.getNetworkProtocol() == VehicleNetwork.DOIP) {
            moduleAddr = message.getMessageId();
        } else {
            moduleAddr = message.getMessageId() - 0x08;
        }

        if (!((moduleAddr >= PCM_MODULE_ADDR && moduleAddr <= PCM_MODULE_ADDR + 7)) && vehicleManufacturer.getVehicleManufacturer() == VehicleManufacturer.VW) { //For other than OBD modules
            moduleAddr = message.getMessageId() - 0x6A;
            // A reply whose first two data bytes are not both zero is treated as coming from a
            // 29-bit node. Its address becomes the message ID minus 0x20000, replacing the 0x6A
            // offset.
            if (is29BitNode(message)) {
                moduleAddr = message.getMessageId() - 0x20000;
                // MEB vehicles map two specific 29-bit IDs to fixed node addresses, which a plain
                // subtraction does not give.
                if (vehicleManufacturer.isMEBVehicle()) {
                    if (message.getMessageId() == 0x17F62800) {
                        moduleAddr = 0x17F40028;
                    } else if (message.getMessageId() == 0x17F62900) {
                        moduleAddr = 0x17F40029;
                    }
                }
            }
        }

        return moduleAddr;
    }

    /**
     * Returns false only when the first two data bytes are both zero. For example [0, 0, 7] prints
     * as "[0, 0, 7]" and its characters 1–4 are "0, 0". A payload whose printed form is shorter
     * than five characters, such as an empty one, makes substring throw.
     */
    private boolean is29BitNode(final VehicleMessage msg) {
        return !Arrays.toString(msg.getData()).substring(1, 5).equals("0, 0");
    }

    /**
     * Maps the two VW PCM node addresses to 0x7E0 and 0x7E1 and returns any other address
     * unchanged. It is applied before every OBD range check and OBD request in the self-test.
     */
    public int getobdAddress(final int moduleNodeAddr) {
        int obdAddress = moduleNodeAddr;

        if (moduleNodeAddr == VW_PCM_NODE_ADDR) {
            obdAddress = 0x7E0;
        } else if (moduleNodeAddr == VW_PCM_NODE_ADDR + 1) {
            obdAddress = 0x7E1;
        }

        return obdAddress;

    }

    /**
     * Builds snapshot inputs for every DTC with at least three value bytes on format 04 GGDS
     * modules whose translated address is in 0x7E0–0x7E7 and that already hold DTCs. One request
     * is sent. The freeze-frame results are then fetched from the service processor and merged
     * onto the stored DTCs.
     */
    private void readOBDFreezeFrame(final ServiceProcessor stsrv) throws VehicleCommsException {
        final List<DTCSnapShotInput> requestData = new ArrayList<>();
        LOG.info("Reading First and last FF for all dtcs of ECU with address 7E0-7E7");
        for (BaseModule module : obdUDSModules) {
            int moduleAddr = getobdAddress(module.getAddress());
            if ((moduleAddr >= PCM_MODULE_ADDR && moduleAddr <= PCM_MODULE_ADDR + 7)
                    && !(module.getDiagnosticTroubleCodes().isEmpty()) && module.getSpec().equals(SpecificationCategory.GGDS)) {
                for (DiagnosticTroubleCode dtcObj : module.getDiagnosticTroubleCodes()) {
                    byte[] dtcVal = dtcObj.getValue();
                    if (dtcVal.length > 2) {
                        // The untranslated module address is used here, unlike the range check
                        // above. The merge in addFFDataIntoBaseModule compares against that same
                        // address.
                        DTCSnapShotInput dtcinput = new DTCSnapShotInput(module.getAddress(), module.getNetworkProtocol(), module instanceof GgdsModule,
                                dtcVal[0], dtcVal[1], dtcVal[2]);
                        requestData.add(dtcinput);
                    }
                }
            }
        }
        // Called even when no input qualified.
        stsrv.requestOBDFreezeFrameData(requestData);
        addFFDataIntoBaseModule(stsrv.getDiagnosticTroubleCodes("DSP_FREEZEFRAME"));
    }

    /**
     * Matches returned DTCs to format 04 modules by address alone; the network protocol is not
     * compared, unlike the snapshot merge.
     */
    private void addFFDataIntoBaseModule(List<DiagnosticTroubleCode> dtcs) {
        for (BaseModule module : obdUDSModules) {
            for (DiagnosticTroubleCode dtcObj : dtcs) {
                if (dtcObj.getModuleAddress() == module.getAddress()) {
                    addFirstLastFFData(module, dtcObj);
                }
            }
        }
    }

    /**
     * Copies freeze-frame entries onto the first stored CMDTC or HISTORICAL DTC with the same id
     * (ignoring case), status and failure type. The same matching rule as addSnapShotData applies.
     */
    private void addFirstLastFFData(BaseModule module, DiagnosticTroubleCode dtcObj) {
        List<DiagnosticTroubleCode> modDTC = module.getDiagnosticTroubleCodes();
        for (DiagnosticTroubleCode mdtc : modDTC) {
            if (((mdtc.getDtcType().equals(DTCType.CMDTC) || mdtc.getDtcType().equals(DTCType.HISTORICAL))
                    && mdtc.getDtcId().equalsIgnoreCase(dtcObj.getDtcId())) && mdtc.getStatusCode().equals(dtcObj.getStatusCode())
                    && (mdtc.getFailureType().equals(dtcObj.getFailureType()))) {
                for (DSPSnapShotData snapData : dtcObj.getFreezeFrameDataList()) {
                    mdtc.addFreezeFrameData(snapData);
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the legacy and format 04 lists from the currently responding modules and resets the
     * format caches so each address is classified afresh. Only VehicleManufacturer.FORD and
     * LINCOLN are classified by DTC format; any other manufacturer, or null vehicle data, puts
     * every responding module in the legacy list.
     */
    public void determineModules(final VehicleData vehicleData) {

        legacyOBDModules.clear();
        obdUDSModules.clear();
        resetData();

        List<BaseModule> respondingModules = getRespondingModules();

        // If classification throws partway, the modules already sorted stay in their lists and the
        // rest are in neither list.
        if (vehicleData != null && (vehicleData.getVehicleManufacturer() == VehicleManufacturer.FORD ||
                vehicleData.getVehicleManufacturer() == VehicleManufacturer.LINCOLN)) {
            try {
                identifyObdModules(respondingModules);

            } catch (Exception e) {
                LOG.error("Exception occurred during OBD module classification: ", e);
            }
        } else {
            legacyOBDModules.addAll(respondingModules);

        }

    }

    //Identify OBD modules
    private void identifyObdModules(List<BaseModule> respondingModules) {
        // Each module goes to exactly one list, decided by supportsFormat04DTC for its address.
        for (BaseModule baseModule : respondingModules) {
            if (supportsFormat04DTC(baseModule.getAddress())) {
                obdUDSModules.add(baseModule);
            } else {
                legacyOBDModules.add(baseModule);
            }
        }
    }

    /**
     * Determines if a node supports OBD or UDS DTC format
     */
    public boolean supportsFormat04DTC(final int nodeAddress) {
        // Decides whether an address uses DTC format 04 and caches the answer per address. The
        // complex tool's module parameter is tried first; when it is missing, empty or marked as a
        // data issue, the vehicle read in getDtcFormatFromService is used. Any exception returns
        // false without caching, so a later call tries again.
        try {
            String dtcFormat = null;

            if (!cachedDTCformatMap.containsKey(nodeAddress)) {
                Application selftestApp = getApplication();
                if (selftestApp != null) {
                    Module module = getModule(selftestApp, nodeAddress);
                    if (module != null && !module.getDataIssue()) {
                        Parameter parameter = module.getParameter(SELF_TEST_FORD_SAE_DTC_FORMAT);
                        if (parameter != null) {
                            dtcFormat = parameter.getValue();
                        }
                    }
                }

                if (dtcFormat == null || dtcFormat.isEmpty()) {
                    dtcFormat = getDtcFormatFromService(nodeAddress);
                }

                // Null is cached as well, so an address without any format is answered false
                // without new lookups until resetData.
                cachedDTCformatMap.put(nodeAddress, dtcFormat);
            }
            return isDtcFormat04(cachedDTCformatMap.get(nodeAddress));
        } catch (Exception e) {
            LOG.error("Error checking OBD format: ", e);
            return false;
        }
    }

    /**
     * Checks if the DTC format is 04.
     */
    private boolean isDtcFormat04(final String format) {
        // Null or any value other than "04", ignoring case, is false.
        return DTC_FORMAT_CODE.equalsIgnoreCase(format);
    }

    /**
     * Reads DID 0xF810 from each responding module at addresses 0x7E0–0x7E7 in one multi-PID
     * request, unless nodeValueMap already has entries. A negative response records the NRC as hex
     * and removes the address. A reply with a converted value stores its first raw byte, for
     * example 0x01 becomes "01". Any exception is logged, and the map is returned however far it
     * got.
     */
    public Map<Integer, String> readDidF810() {
        final ServiceProcessor selfTestServ = ServiceHelper.getService(ServiceProcessor.class);
        String didValueString;
        if (nodeValueMap.isEmpty()) {
            try {
                VehicleNetwork moduleProtocol;
                final ReadMultiplePIDsInput readMultiplePIDsInput = new ReadMultiplePIDsInput(false);

                for (int address = PCM_MODULE_ADDR; address <= PCM_MODULE_ADDR + 7  ; address++) {
                    BaseModule module = getModule(address);
                    if (module != null && module.isResponding()) {
                        moduleProtocol = module.getNetworkProtocol();
                        readMultiplePIDsInput.addReadPIDInputData(moduleProtocol, SpecificationCategory.GGDS, address, 0xF810);
                        // A null placeholder marks a module that was asked. If it never replies,
                        // the null stays and counts as a value in checkForMismatchedNodeValues.
                        nodeValueMap.put(address, null);
                    }
                }
                didValueString = null;
                selfTestServ.readPIDByIdentifier(readMultiplePIDsInput);
                final List<DSPReadPIDData> readPIDData = selfTestServ.getReadPIDData();

                for (DSPReadPIDData readPID : readPIDData) {
                    if (readPID.getNRC() != null && !readPID.getNRC().name().equalsIgnoreCase("success")) {
                        didValueString = Integer.toHexString(readPID.getNRC().getCode());
                        negativeResponseNRCMap.put(readPID.getModuleAddr(), didValueString);
                        nodeValueMap.remove(readPID.getModuleAddr());
                    }

                    // Checked separately from the NRC test, so a reply carrying both an NRC and a
                    // converted value ends up in both maps.
                    if (readPID.getConvertedValue() != null) {
                        byte[] data = readPID.getRawByte();
                        didValueString = String.format("%02X", data[0] & 0xFF);
                        nodeValueMap.put(readPID.getModuleAddr(), didValueString);
                    }
                }
            } catch (Exception e) {
                LOG.error("Failed reading DID value from vehicle:", e);
            }
        }
        return nodeValueMap;
    }

    /**
     * True when nodeValueMap holds at most one distinct value, null counted as a value. For
     * example {"01", "01"} or an empty map gives true, and {"01", null} gives false.
     */
    private boolean checkForMismatchedNodeValues() {
        return new HashSet<>(nodeValueMap.values()).size() <= 1;
    }

    /**
     * Returns the internal map, not a copy, so later reads and resetData change what the caller
     * sees.
     */
    public Map<Integer, String> getNodeValueMap() {
        return nodeValueMap;
    }

    public Map<Integer, String> getNegativeNRCValueMap() {
        return negativeResponseNRCMap;
    }

    public List<DTCFormatMismatchInfo> getDTCFormatMismatchInfo() {
        return dTCFormatMismatchInfo;
    }
    /**
     * Send APIM unlock sequence if odometer reading is below 6400 km.
     */
    private void sendApimMessagesIfLowMileage() {
        // Below 6400 km, sends two fixed payloads to node 0x7D0, 100 ms apart, on that module's
        // network. A missing odometer reading, a reading of 6400 km or more, or no module at 0x7D0
        // skips the sequence. For example 6399 km sends and 6400 km does not.
        if (odometerReading == null) {
            LOG.debug("Odometer reading not available - skipping APIM messages sequence");
            return;
        }

        double odometerKm = odometerReading.getValueAsInteger();

        if (odometerKm >= 6400) {
            LOG.debug("Odometer {} km >= threshold {} km - APIM messages sequence not required",
                    odometerKm, 6400);
            return;
        }

        BaseModule apimModule = getModule(0x7D0);

        if (apimModule == null) {
            LOG.warn("APIM module (0x{}) not found in virtual network - unable to send unlock sequence",
                    java.lang.Integer.toHexString(0x7D0));
            return;
        }

        VehicleNetwork apimNetwork = apimModule.getNetworkProtocol();

        LOG.info("Odometer {} km below threshold. Sending APIM unlock sequence to node 0x{} on network {}",
                odometerKm, java.lang.Integer.toHexString(0x7D0), apimNetwork);


        // Fixed payloads sent as given. The first is always written before the second.
        byte[] APIM_MSG_1 = new byte[]{(byte) 0x10, (byte) 0x03};
        byte[] APIM_MSG_2 = new byte[]{ (byte) 0x2F, (byte) 0xEE, (byte) 0xD5, (byte) 0x03, (byte) 0x01};

        writeApimMessage(apimNetwork, 0x7D0, APIM_MSG_1);

        // Pauses 100 ms between the two writes so the second payload is not sent back to back with
        // the first.
        wait(100);

        writeApimMessage(apimNetwork, 0x7D0, APIM_MSG_2);
    }

    /**
     * Sends one raw request and logs the payload as hex. A VehicleCommsException is logged at
     * debug and swallowed, so a failed first write does not stop the second one.
     */
    private void writeApimMessage(VehicleNetwork protocol, int address, byte[] udsPayload) {
        try {
            LOG.info("Preparing to send APIM messages");

            comms.sendRawRequest(protocol, address, udsPayload);
            LOG.info("APIM message sent successfully to node 0x{} on {}: [{}]",
                    java.lang.Integer.toHexString(address),
                    protocol,
                    bytesToHex(udsPayload));
        } catch (VehicleCommsException e) {
            LOG.debug("Ignoring communication result for APIM message {} to node 0x{}: {}",
                    bytesToHex(udsPayload),
                    java.lang.Integer.toHexString(address),
                    e.getMessage());
        }
    }
}
