/*
 * Runs vehicle identification for a VIN or a vehicle template. It selects the vehicle, activates
 * DoIP when the vehicle data supports it, builds a virtual network over the comms links and can
 * read and reconcile VINs reported by modules. It then runs a network test, either inline or as a
 * standalone application, plus any data collector applications, before submitting the vehicle
 * model and requesting software. The VIN entry point does the work on a dedicated thread and
 * blocks on vehicleIdWaitObject until notifyWaitObject sets vehicleIdFinished, so
 * cancelVehicleIDProcess can stop that thread group and release the caller. Data collector
 * completion arrives through notify, which wakes the wait on networkTestWaitObject, and all
 * platform work is sent as commands to the CommandInvoker.
 */
package com.melbevan.dsp.domain.vehicle.apps.vehicleid;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.VirtualNetwork;
import com.melbevan.dsp.domain.vehicle.apps.readvin.ReadVehicleIdentificationNumber;
import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.ReadVinException;
import com.melbevan.dsp.domain.vehicle.apps.readvin.utils.SubmitReadVinUtils;
import com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception.ManifestUpdateException;
import com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception.VehicleCommunicationException;
import com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception.VehicleInformationException;
import com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception.VinNotReadException;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.SubNodeModule;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.runtime.apps.otx.utils.exceptions.DtcServiceException;
import com.melbevan.etis.runtime.apps.otx.utils.services.DtcService;
import com.melbevan.etis.vehicle.beans.PhysicalVehicle;
import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.Vin;
import com.melbevan.etis.vehicle.beans.evis.DTC;
import com.melbevan.etis.vehicle.diagnostics.model.OTXApplicationType;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.fdrs.core.perf.Operation;
import com.melbevan.fdrs.core.perf.OperationManager;
import com.melbevan.otx.api.complextool.command.ResetComplexToolCache;
import com.melbevan.otx.command.exception.FdrsRuntimeException;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.command.invoker.RequestOriginator;
import com.melbevan.otx.resource.command.DeleteResourcesFromCache;
import com.melbevan.otx.resource.command.VerifyResourceAvailability;
import com.melbevan.otx.resource.data.ApplicationManifestResourceKey;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.data.ResourceMetadata;
import com.melbevan.otx.resource.data.ResourceType;
import com.melbevan.otx.resource.exception.ResourceException;
import com.melbevan.otx.services.application.AbortFailedException;
import com.melbevan.otx.services.application.ApplicationServiceException;
import com.melbevan.otx.services.application.FavoriteApplicationsDownloader;
import com.melbevan.otx.services.application.NetworkTestRequiredException;
import com.melbevan.otx.services.application.NoVehicleIdApplicationStartedException;
import com.melbevan.otx.services.application.command.AbortApplication;
import com.melbevan.otx.services.application.command.AbortApplicationQueue;
import com.melbevan.otx.services.application.command.AbortDownloadingFavoriteApplications;
import com.melbevan.otx.services.application.command.DownloadVehicleIdApplications;
import com.melbevan.otx.services.application.command.GetApplicationClient;
import com.melbevan.otx.services.application.command.GetRunningApplications;
import com.melbevan.otx.services.application.command.StartApplication;
import com.melbevan.otx.services.application.command.StartDownloadingFavoriteApplications;
import com.melbevan.otx.services.application.command.StartVehicleIdApplications;
import com.melbevan.otx.services.application.manifest.ApplicationManifestServiceException;
import com.melbevan.otx.services.application.manifest.command.GetApplicationManifest;
import com.melbevan.otx.services.application.manifest.command.InvalidateApplicationManifests;
import com.melbevan.otx.services.application.manifest.model.ApplicationManifest;
import com.melbevan.otx.services.application.manifest.model.ChainedApplication;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.model.ApplicationBuilder;
import com.melbevan.otx.services.application.model.Client;
import com.melbevan.otx.services.application.model.VehicleIDApplication;
import com.melbevan.otx.services.application.notification.ApplicationNotification;
import com.melbevan.otx.services.appstatus.command.SubmitApplicationStatus;
import com.melbevan.otx.services.appstatus.exception.ApplicationStatusServiceException;
import com.melbevan.otx.services.deviceconnection.command.CheckVciConnection;
import com.melbevan.otx.services.deviceconnection.command.CloseVehicleConnection;
import com.melbevan.otx.services.deviceconnection.exception.DeviceConnectionException;
import com.melbevan.otx.services.i18n.command.LoadTranslations;
import com.melbevan.otx.services.i18n.model.FeatureCodeTranslationKey;
import com.melbevan.otx.services.i18n.model.TranslationKey;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.PushNotification;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;
import com.melbevan.otx.services.notifier.notifications.ProgressNotification;
import com.melbevan.otx.services.session.command.DeleteNetworkTestResult;
import com.melbevan.otx.services.system.ConnectivityMode;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;
import com.melbevan.otx.services.system.command.GetConnectivityMode;
import com.melbevan.otx.services.system.command.RequestNetworkConnectivityStatus;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.command.GetRegionalSettings;
import com.melbevan.otx.services.user.config.RegionalSettings;
import com.melbevan.otx.services.vehicle.DataCollectionMode;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.VehicleIDService;
import com.melbevan.otx.services.vehicle.VinCheck;
import com.melbevan.otx.services.vehicle.command.ClearVehicleData;
import com.melbevan.otx.services.vehicle.command.FilterDataCollectors;
import com.melbevan.otx.services.vehicle.command.GetCurrentVin;
import com.melbevan.otx.services.vehicle.command.GetDataCollectionMode;
import com.melbevan.otx.services.vehicle.command.GetVehicleData;
import com.melbevan.otx.services.vehicle.command.GetVehicleModelSubmitted;
import com.melbevan.otx.services.vehicle.command.IsDataCollectorSupported;
import com.melbevan.otx.services.vehicle.command.IsLastSelectedVin;
import com.melbevan.otx.services.vehicle.command.PopulateApplicationsAndComplexTools;
import com.melbevan.otx.services.vehicle.command.RefreshSelectedVehicle;
import com.melbevan.otx.services.vehicle.command.RefreshSoftware;
import com.melbevan.otx.services.vehicle.command.SelectVehicle;
import com.melbevan.otx.services.vehicle.command.SelectVehicleWithTemplate;
import com.melbevan.otx.services.vehicle.command.SetCheckVinRequired;
import com.melbevan.otx.services.vehicle.command.SubmitVehicle;
import com.melbevan.otx.services.vehicle.exception.DataCollectorServiceException;
import com.melbevan.otx.services.vehicle.exception.VehicleIDServiceException;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.exception.VehicleSubmitException;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.VehicleIDStatus;
import com.melbevan.otx.services.vehicle.template.VehicleTemplate;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.ApplicationStatus;
import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dsp implementation of VehicleIDService interface.
 */
public class DspVehicleIDService implements VehicleIDService, DtcService, VinCheck, PushNotificationListener<ApplicationNotification> {

    private static final Logger LOG = LogManager.getLogger(DspVehicleIDService.class);
    /**
     * Progress type placed on every ProgressNotification that pushProgressNotification sends, so
     * listeners can tell vehicle ID progress apart from other progress streams.
     */
    private static final String VEHICLE_ID_PROGRESS_TYPE = "VehicleID";
    /**
     * One proc UID serves three roles: it builds the network test application, it is the manifest
     * whose chained applications become data collectors, and it lets notify recognise the stop
     * event of the standalone network test.
     */
    private static final String NETWORK_TEST_PROC_UID = "JavaNTest";
    /**
     * Shared descriptor under which this service reports its own status and submits the journaled
     * vehicle; it is built once with the network test UID and a data collection function type.
     */
    private static final Application APPLICATION = new ApplicationBuilder(NETWORK_TEST_PROC_UID, "", "")
            .setTitle("Network Test")
            .setFunctionType(OTXFunctionType.DATA_COLLECTION).buildVehicleIDApplication();
    /**
     * Minor feature codes checked only when no data collector list could be built; having any of
     * them makes the empty DataCollectorsResult count as a success.
     */
    private static final String[] NA_MARKET_MFCS = {"WANAB", "WANAC", "WANAD"};
    /**
     * Property key whose value getOperation passes to OperationManager with each operation it
     * looks up.
     */
    private static final String VEHICLEID_OPERATION_PROPERTY = "vehicleid.operation.name";
    private final CommandInvoker commandInvoker;
    /**
     * A single status object reused for every state this service reports; cancelVehicleIDProcess
     * reads its last state to decide whether ABORTED needs to be reported.
     */
    private final ApplicationStatus applicationStatus = new ApplicationStatus(null);

    private final VehicleComms comms;
    /**
     * Stays null until setDoIPComms is called; initVirtualNetwork hands it to the virtual network
     * builder and activateDoIPIfSupported activates it.
     */
    private VehicleComms doipComms;
    /**
     * Rebuilt by initVirtualNetwork whenever the vehicle is selected again, so it always reflects
     * the most recent selection made through this class.
     */
    private VirtualNetwork virtualNetwork;

    /**
     * Gate for the wait loop in runVehicleIDApplications. notify sets it when the last data
     * collector in the queue stops, and every error or no-collector path sets it directly so that
     * loop cannot block.
     */
    private boolean networkTestCompleted = true;
    /**
     * Set by the inline network test or by startNetworkTestApplication, and read afterwards to
     * decide on vehicle submission and the NETWORK_TEST_END notification.
     */
    private boolean networkTestRan = false;
    private boolean vinMandatory = true;
    private final Object networkTestWaitObject = new Object();
    /**
     * Created fresh before each VIN read and compare, so part number mismatch data from an earlier
     * run is not carried over.
     */
    private PartNumberMismatchHelper mismatchHelper;
    /**
     * Maps each VIN read from the network to the modules that reported it; readVins replaces the
     * whole map on each read.
     */
    private Map<String, List<Module>> vins = new HashMap<>();
    private final Object vehicleIdWaitObject = new Object();
    private final Object networkTestApplicationWaitObject = new Object();
    /**
     * Set only inside notifyWaitObject, under vehicleIdWaitObject; the caller of
     * performVehicleIDProcess waits until it becomes true.
     */
    private boolean vehicleIdFinished;
    /**
     * Failure from the worker thread, handed back to the caller after the wait ends; it is cleared
     * at the start of each run.
     */
    private FdrsRuntimeException vehicleIdException;
    /**
     * The worker thread is placed in this group so that cancelVehicleIDProcess can stop it as a
     * group.
     */
    private final ThreadGroup vehicleIdThreadGroup = new ThreadGroup("vehicleIdProcess");
    private Application networkTestApplication;

    /**
     * Single-thread pool that runs manifest retrieval for data collectors in parallel with network
     * discovery; stop shuts it down.
     */
    private final ExecutorService dataCollectorExecutor = Executors.newFixedThreadPool(1);
    /**
     * Pending favourite application predownload; waitForComplexToolsPreDownloadCompletion waits on
     * it and then clears it.
     */
    private Future<Void> favDownloadJob = null;
    /**
     * Reported with the NETWORK_TEST_END notification; each runVehicleIDApplications call starts
     * it at NOT_FULL_VID and raises it only when data collectors are started or none are needed.
     */
    private ApplicationStateSubtype vehicleIDSubtype;

    /**
     * SOFTWARE_UPDATE is never stored here: every entry point that assigns this field maps it to
     * FULL, so isLightNT is true only for LIGHT.
     */
    private NetworkTestMode networkTestMode = NetworkTestMode.LIGHT;

    /**
     * doipComms begins as null and must be supplied through setDoIPComms before a run on a vehicle
     * that reports DoIP support.
     */
    public DspVehicleIDService(CommandInvoker commandInvoker, VehicleComms comms) {
        this.comms = comms;
        this.doipComms = null;
        this.commandInvoker = commandInvoker;
    }

    /**
     * Supplies the second link that initVirtualNetwork passes to the network builder and that
     * activateDoIPIfSupported activates.
     */
    public void setDoIPComms(VehicleComms commObj){
        doipComms = commObj;
    }

    @Override
    public void performVehicleIDProcess(final String vin,
                                        final boolean forceNetworkTestToRun,
                                        final boolean requestToolListDuringNetworkTest,
                                        final boolean forceFullNetworkTest) throws VehicleIDServiceException {
        performVehicleIDProcess(vin, forceFullNetworkTest ? NetworkTestMode.FULL : NetworkTestMode.LIGHT);
    }

    @Override
    public void performVehicleIDProcess(final String vin, NetworkTestMode networkTestMode) throws VehicleIDServiceException {
        // Clears the outcome of any earlier run so a stale exception or finished flag cannot end
        // the wait below early.
        this.vehicleIdException = null;
        this.vehicleIdFinished = false;
        this.networkTestMode = networkTestMode;
        if (NetworkTestMode.SOFTWARE_UPDATE.equals(networkTestMode)) {
            // Software update runs the same services as FULL mode.
            this.networkTestMode =  NetworkTestMode.FULL;
        }

        VirtualNetworkHelper.setModule(null);

        // start the vehicleId process in a separate thread and wait for it to complete.
        final Thread vehicleIdProcess = new Thread(vehicleIdThreadGroup, new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes true only for FULL, which here includes SOFTWARE_UPDATE because of
                    // the mapping above.
                    performVehicleIdProcess(vin, NetworkTestMode.FULL.equals(DspVehicleIDService.this.networkTestMode));
                } catch (FdrsRuntimeException fdrse) {
                    // When a cancel has already set vehicleIdFinished, the failure caused by the
                    // interrupted work is dropped and the caller sees no exception.
                    if (!vehicleIdFinished) {
                        // only set the exception if we didn't abort.
                        vehicleIdException = fdrse;
                    }
                } catch (final ThreadDeath d) {
                    // ThreadDeath comes from stopping the thread group; the waiter is released and
                    // the error is rethrown so the thread ends as the JVM expects.
                    notifyWaitObject();
                    throw d;
                } catch (final Exception exc) {
                    // Any other exception is wrapped, so the caller only ever receives an
                    // FdrsRuntimeException or a VehicleIDServiceException.
                    vehicleIdException = new VehicleIDServiceException("Unexpected exception during Vehicle ID process", exc);
                } finally {
                    // Runs on success as well, so the caller is released however the worker ends;
                    // notifyWaitObject is harmless to call more than once.
                    notifyWaitObject();
                }
            }
        }, "vehicleId");
        vehicleIdProcess.start();
        synchronized (vehicleIdWaitObject) {
            // The loop guards against spurious wakeups, and interrupts are swallowed, so this
            // method returns only after the worker finishes or a cancel completes.
            while (!vehicleIdFinished) {
                try {
                    vehicleIdWaitObject.wait();
                } catch (final InterruptedException ie) {
                    // ignore....keep waiting.
                }
            }
        }

        // Rethrows on the calling thread the failure that the worker recorded.
        if (vehicleIdException != null) {
            throw vehicleIdException;
        }
    }

    /**
     * notifies the wait object if not already sent.
     */
    private void notifyWaitObject() {
        // Checking and setting the flag under the lock means only the first caller, whether the
        // worker or cancelVehicleIDProcess, logs and wakes the waiter.
        synchronized (vehicleIdWaitObject) {
            if (!vehicleIdFinished) {
                LOG.info("Vehicle ID process - Notifying wait object");
                vehicleIdFinished = true;
                vehicleIdWaitObject.notifyAll();
            }
        }
    }

    /**
     * Order matters: vehicle data is refreshed before SelectVehicle loads it, DoIP is activated
     * before the virtual network is built over it, and the software refresh is started before the
     * network test and completed after it.
     */
    private void performVehicleIdProcess(final String vin, boolean forceFullNetworkTest) throws VehicleIDServiceException {
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.GET_VIN);
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.SELECT_VIN);
        // When the VIN is the one already selected, its cached model, translations and manifest
        // are refreshed first so the selection below does not reuse stale data.
        if (commandInvoker.invoke(new IsLastSelectedVin())) {
            refreshVehicleData(vin);
        }
        selectVehicle(vin);
        activateDoIPIfSupported();
        initVirtualNetwork();
        // GET_VIN is pushed again here, after the virtual network exists and before the VIN read.
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.GET_VIN);
        // skip VIN read and swap if program set VIN already exists
        if(!SubmitReadVinUtils.isReadVinSubmitted()) {
            mismatchHelper = new PartNumberMismatchHelper();
            readAndCompareVin(vin);
        }
        predownloadSoftware();
        // Runs the applications without refreshing vehicle data, which was already handled before
        // selection. FULL is forced for FULL and SOFTWARE_UPDATE.
        networkTestRan = runVehicleIDApplications(true, false, forceFullNetworkTest);
        downloadSoftware(vin);
        // NETWORK_TEST_END carries vehicleIDSubtype; network test mode on the helper is switched
        // off again after initVirtualNetwork switched it on.
        if (networkTestRan) {
            pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_END);
            VirtualNetworkHelper.setNetworkTest(false);
        }
    }

    private void initVirtualNetwork() {
        // The manufacturer is set on comms before the network is built, and the build receives
        // isLightNT, so networkTestMode must already be assigned when this runs.
        try {
            comms.setVehicleManufacturer(getVehicleData().getVehicleManufacturer());
            LOG.info("Vehicle Manufacturer is {}", getVehicleData().getVehicleManufacturer().toString());
            VirtualNetworkHelper.setNetworkTest(true);
            virtualNetwork = VirtualNetworkHelper.buildVirtualNetwork(getVehicleData(), comms, doipComms, commandInvoker, isLightNT());
        } catch (TopologyDataException tde) {
            // Topology failures are rethrown as VehicleInformationException, which callers such as
            // ensureVirtualNetwork can catch separately.
            throw new VehicleInformationException(tde);
        }
    }

    @Override
    public void ensureVirtualNetwork() {
        // Checks the VirtualNetwork singleton and not the field, and rebuilds when there is none
        // or it was built for a VIN other than the current one.
        VirtualNetwork virtualNetwork = VirtualNetwork.getInstance();
        String currentVin = commandInvoker.invoke(new GetCurrentVin());
        if (virtualNetwork == null || !virtualNetwork.getVin().equals(currentVin)) {
            // Virtual network missing or built for another VIN
            try {
                initVirtualNetwork();
            } catch (VehicleInformationException vie) {
                // Failure is only logged, so callers continue with whatever network exists.
                LOG.error("Failed to initialize virtual network", vie);
            }
        }
    }

    private void invalidateVehicleModel(String vin) {
        // All the invalidate helpers act only when online and able to reach the server, so cached
        // data is not thrown away when it cannot be fetched again.
        if (isOnlineMode() && isConnectedtoServer()) {
            deleteResource(vin, ResourceType.VEHICLE);
        }
    }

    private void invalidateJavaNTManifest(String vin) {
        // Removes the cached network test manifest that retrieveDataCollectors reads, so the next
        // lookup fetches a current list of chained data collectors.
        if (isOnlineMode() && isConnectedtoServer()) {
            try {
                // Regional settings fall back to en_US, and language and country are part of the
                // cache key, so the key matches the one the cached entry was stored under.
                RegionalSettings settings = (RegionalSettings) commandInvoker
                        .invoke(new GetRegionalSettings(GetRegionalSettings.Mode.DEFAULT_TO_EN_US));
                ApplicationManifestResourceKey resourceKey = new ApplicationManifestResourceKey(NETWORK_TEST_PROC_UID, null,
                                                                                                vin,
                                                                                                settings.getLanguage(),
                                                                                                settings.getCountry());
                deleteResource(resourceKey);
            } catch (ResourceException | UserServiceException e) {
                LOG.warn("Unable to delete cached JavaNTest manifest", e);
            }
        }
    }

    private void invalidateFeatureCodeTranslations(String vin) {
        if (isOnlineMode() && isConnectedtoServer()) {
            deleteResource(vin, ResourceType.FEATURE_CODE_TRANSLATIONS);
        }
    }

    private void invalidateSoftwareAndComplexToolList(String vin) {
        if (isOnlineMode() && isConnectedtoServer()) {
            deleteResource(vin, ResourceType.SOFTWARE_AND_COMPLEX_TOOLS);
        }
    }

    private void deleteResource(String vin, ResourceType resourceType) {
        // Builds a cache key from the resource type, the VIN and the regional language and
        // country; failures are logged as warnings and never propagate.
        try {
            RegionalSettings settings = (RegionalSettings) commandInvoker
                    .invoke(new GetRegionalSettings(GetRegionalSettings.Mode.DEFAULT_TO_EN_US));
            ResourceKey resourceKey = new ResourceKey(resourceType, vin, settings.getLanguage(),
                                                      settings.getCountry());
            deleteResource(resourceKey);
        } catch (ResourceException | UserServiceException e) {
            LOG.warn("Unable to delete cached resource", e);
        }
    }

    private void deleteResource(ResourceKey resourceKey) {
        // Wraps the one key in a list for DeleteResourcesFromCache; failures are logged at info
        // level and not rethrown.
        try {
            List<ResourceKey> resourceKeys = new ArrayList<>();
            resourceKeys.add(resourceKey);
            commandInvoker.invoke(new DeleteResourcesFromCache(resourceKeys));
        } catch (ResourceException | UserServiceException e) {
            LOG.info("Unable to delete cached resource", e);
        }
    }

    @Override
    public void performVehicleIDProcess(final VehicleTemplate vehicleTemplate,
                                        final boolean forceNetworkTestToRun,
                                        final boolean forceFullNetworkTest) {
        performVehicleIDProcess(vehicleTemplate, forceFullNetworkTest ? NetworkTestMode.FULL : NetworkTestMode.LIGHT);
    }

    @Override
    public void performVehicleIDProcess(final VehicleTemplate vehicleTemplate,
                                        final NetworkTestMode networkTestMode) throws VehicleIDServiceException {
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.GET_VIN);
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.SELECT_VIN);
        String vin;
        Operation getVinOperation = getOperation("VIN_CHECK");
        this.networkTestMode = networkTestMode;
        if (NetworkTestMode.SOFTWARE_UPDATE.equals(networkTestMode)) {
            // Software update runs the same services as FULL mode.
            this.networkTestMode =  NetworkTestMode.FULL;
        }

        try {
            getVinOperation.start();
            // Read the VIN from the vehicle if none was read before
            vin = ReadVehicleIdentificationNumber.getLastReadVin();
            if (vin == null) {
                ReadVehicleIdentificationNumber vinReader = new ReadVehicleIdentificationNumber();
                vin = vinReader.readVinFromVehicle();
            }
            // A null or empty VIN marks the operation failed and aborts the flow with
            // VinNotReadException; a ReadVinException is wrapped in the same type.
            if (vin == null || vin.isEmpty()) {
                getVinOperation.fail();
                throw new VinNotReadException("Error reading VIN - received VIN is empty");
            } else {
                getVinOperation.succeed();
            }
        } catch (ReadVinException e) {
            throw new VinNotReadException("Error reading VIN", e);
        }
        selectVehicle(vin, vehicleTemplate);

        // Apply recently read VIN to the vehicle's PhysicalVehicle object
        Vehicle vehicle = getVehicleData().getVehicle();
        if (vehicle instanceof PhysicalVehicle) {
            PhysicalVehicle pVehicle = (PhysicalVehicle) vehicle;
            pVehicle.setVin(new Vin(vin));
        } else {
            LOG.info("Unable to insert VIN vehicle type is unrecognized");
        }

        activateDoIPIfSupported();
        initVirtualNetwork();
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.GET_VIN);
        // The complex tool cache is reset asynchronously before the applications run.
        resetComplexToolCache(true);
        // Receives the caller's mode, which may still be SOFTWARE_UPDATE; runVehicleIDApplications
        // maps it to FULL again.
        networkTestRan = runVehicleIDApplications(false, networkTestMode);
        if (networkTestRan) {
            pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_END);
        }
        // Software and complex tools are always requested at the end of this flow, whether or not
        // the network test ran.
        requestSoftware();
    }

    /**
     * Check the vin against the read vin from the vehicle.
     *
     * @param vin text string of the VIN to validate
     */
    public void performReadAndCompareVin(final String vin) {
        selectVehicle(vin);
        initVirtualNetwork();
        // skip VIN read and swap if program set VIN already exists
        if(!SubmitReadVinUtils.isReadVinSubmitted()) {
            mismatchHelper = new PartNumberMismatchHelper();
            readAndCompareVin(vin);
            virtualNetwork.cleanUp();
            commandInvoker.invoke(new SetCheckVinRequired(false));
        }
    }

    @Override
    public boolean isVinCheckMandatory() {
        // Reports the flag set through setVinCheckRequired, which starts as true.
        return vinMandatory;
    }

    @Override
    public void setVinCheckRequired(boolean vinCheckRequired) {
        this.vinMandatory = vinCheckRequired;
    }

    private void activateDoIPIfSupported(){
        // Activates the DoIP link only when the selected vehicle data reports support; an
        // activation failure stops the run with VehicleIDServiceException.
        if(getVehicleData().isDoIPSupported()){
            try {
                doipComms.activate();
            } catch (VehicleCommsException e) {
                throw new VehicleIDServiceException("Unable to activate DoIP");
            }
        }
    }

    private void predownloadSoftware() {
        // Resets the complex tool cache asynchronously. For a Client.GFDRS client without forced
        // submit and without isJv it also starts the software refresh in the background, which is
        // the condition downloadSoftware tests again.
        resetComplexToolCache(true);
        if (!isForceNtSubmit() && !isJv() && isGFDRSClient()) {
            commandInvoker.invokeAsync(new RefreshSoftware(), new DefaultRequestOriginator("RefreshSoftware"));
        }
    }

    private void downloadSoftware(String vin) {
        // In the Client.GFDRS branch the refresh is repeated synchronously only when the vehicle
        // model is reported as submitted; isVehicleModelSubmitted answers true when the check
        // itself fails.
        if (!isForceNtSubmit() && !isJv() && isGFDRSClient()) {
            if (isVehicleModelSubmitted()) {
                resetComplexToolCache(false);
                commandInvoker.invoke(new RefreshSoftware());
            }
            pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.GET_SOFTWARE_END);
        } else {
            // Invalidate software and complex tool lists so the latest ones are requested
            invalidateSoftwareAndComplexToolList(vin);
            ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
            if (serviceProcessor.getAutoPopulateVin() == null) {
                try {
                    requestSoftware();
                } catch (NetworkTestRequiredException e) {
                    LOG.error("Vehicle model submit required to proceed", e);
                    throw new VehicleIDServiceException("Vehicle model submit required to proceed", e);
                }
            }
        }
    }

    private void readAndCompareVin(final String vin) throws VehicleIDServiceException {
        // VINs are read only with real hardware, VIN check not disabled, a connected VCI and a
        // vehicle that fails the same manufacturer and MEB test as isJv, although here the
        // manufacturer comes from vehicle data and not from the VIN.
        boolean disableVinCheck = Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.DISABLE_VIN_CHECK));
        boolean isSimulationMode = isSimulationMode();
        Operation getVinOperation = getOperation("VIN_CHECK");
        getVinOperation.start();
        VehicleData vehicleData = getVehicleData();
        boolean isJV = vehicleData.getVehicleManufacturer() == VehicleManufacturer.VW
                || vehicleData.getVehicleManufacturer() == VehicleManufacturer.JMC
                || vehicleData.isMEBVehicle();
        if (!isSimulationMode && !disableVinCheck && isVciDeviceConnected() && !isJV) {
            try {
                readVins();
                // SubmitReadVinUtils chooses one VIN from the VINs read, given the VIN the caller
                // expected.
                String chosenVin = SubmitReadVinUtils.submitReadVins(vins, vin, commandInvoker);
                // More than one distinct VIN across modules means modules disagree, so the current
                // DID list and the VIN map are stored for part number mismatch handling.
                if (vins.size() > 1) {
                    mismatchHelper.storeCdlData(chosenVin, vehicleData.getVehicle().getTopology().getCurrentDidList(), vins);
                }
                // When the chosen VIN differs from the one requested, the vehicle is selected
                // again and the network rebuilt so later steps target the chosen vehicle.
                if (!vin.equals(chosenVin)) {
                    selectVehicle(chosenVin);
                    initVirtualNetwork();
                }
            } catch (VehicleCommsException | TopologyDataException e) {
                LOG.info("Unable to read VIN from vehicle", e);
                getVinOperation.fail();
                return;
            }
        }
        getVinOperation.succeed();
    }

    private void readVins() throws VehicleCommsException, VehicleIDServiceException{
        // The map is replaced by the network's result; an empty result throws VinNotReadException,
        // so callers never see an empty map after a read.
        vins.clear();
        vins = virtualNetwork.readVins();
        if (vins.size() == 0) {
            throw new VinNotReadException("Unable to read vins");
        }
    }


    /**
     * Determines whether the VCI device is connected.
     *
     * @return True if connected to an attached device. False otherwise.
     */
    private boolean isVciDeviceConnected() {
        // A DeviceConnectionException is logged and counted as not connected, so every caller
        // treats that failure as no device.
        boolean isConnected = false;
        try {
            isConnected = commandInvoker.invoke(new CheckVciConnection());
        } catch (DeviceConnectionException dce) {
            LOG.error("Could not connect using selected device.", dce);
        }
        return isConnected;
    }

    @Override
    public boolean runVehicleIDApplications(final boolean forceNetworkTestToRun, final boolean refreshVehicleData, final boolean forceFullNetworkTest) throws VehicleIDServiceException {
        return runVehicleIDApplications(refreshVehicleData, forceFullNetworkTest ? NetworkTestMode.FULL : NetworkTestMode.LIGHT);
    }

    @Override
    public boolean runVehicleIDApplications(final boolean refreshVehicleData,
                                            final NetworkTestMode networkTestMode) throws VehicleIDServiceException {
        // Reset at the start so no earlier outcome leaks in; the subtype is raised later only on a
        // path that proves a full identification.
        vehicleIDSubtype = ApplicationStateSubtype.NOT_FULL_VID;
        networkTestCompleted = false;
        networkTestRan = false;
        this.networkTestMode = networkTestMode;
        if (NetworkTestMode.SOFTWARE_UPDATE.equals(networkTestMode)) {
            // Software update runs the same services as FULL mode.
            this.networkTestMode =  NetworkTestMode.FULL;
        }

        boolean isSimulationMode = isSimulationMode();
        ServiceProcessor serviceProcessor = ServiceHelper.getService(ServiceProcessor.class);
        String vin = commandInvoker.invoke(new GetCurrentVin());
        if (!isSimulationMode && serviceProcessor.getAutoPopulateVin() == null) {
            // The previous network test result for this VIN is deleted before a new one is
            // produced.
            commandInvoker.invoke(new DeleteNetworkTestResult(vin));
            if (!isForceNtSubmit() && refreshVehicleData) {
                refreshVehicleData(vin);
            }
            serviceProcessor.resetAllExistingData();
            if (isVciDeviceConnected()) {
                Future<DataCollectorsResult> result;
                try {
                    // Reporting REQUESTED_START lets cancelVehicleIDProcess detect a run in
                    // progress and report ABORTED.
                    submitApplicationStatus(ApplicationState.REQUESTED_START);
                    pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_START);
                    boolean dcSupported = commandInvoker.invoke(new IsDataCollectorSupported());
                    LOG.info("[DC] Data collectors supported: {}", Boolean.toString(dcSupported));
                    // Manifest retrieval starts in the background so it overlaps network
                    // discovery; the result is null when collectors are unsupported or the tool is
                    // offline, and the collector block below is then skipped.
                    result = dcSupported ? retrieveDataCollectors() : null;
                    // The favourite predownload starts here only in the cases where
                    // predownloadSoftware did not start a software refresh: online, not isJv, and
                    // forced submit or a client other than Client.GFDRS.
                    if (isOnlineMode() && !isJv() && (isForceNtSubmit() || !isGFDRSClient())) {
                        // Pre-download favorite applications
                        startFavoriteComplexToolsPredownload();
                    }

                    // The network may not exist when this method is called directly rather than
                    // from a vehicle ID flow.
                    if (virtualNetwork == null) {
                        initVirtualNetwork();
                    }
                    // The vehicle ID flag on the network is switched off again in the finally
                    // block on every exit.
                    virtualNetwork.setVehicleIdProcess(true);
                    // Standalone mode runs the network test as an application and blocks until it
                    // stops; otherwise discovery and services run inline.
                    if(isNetworkTestStandalone()) {
                        startNetworkTestApplication();
                    } else {
                        Operation nwtOperation = getOperation("NETWORK_TEST");
                        try {
                            nwtOperation.start();
                            // discover network layout.
                            if(isLightNT() && !isJv()) {
                                virtualNetwork.executeLightNetworkTest();
                            } else {
                                virtualNetwork.discoverVehicleNetwork();
                            }
                            try {
                                // A failed VRCDL update is only logged, so service execution still
                                // goes ahead with the discovered network.
                                VirtualNetworkHelper.updateVRCDL(getVehicleData(), virtualNetwork, isLightNT());
                            } catch (TopologyDataException tde) {
                                LOG.warn("Unable to update vehicle information", tde);
                            }
                            virtualNetwork.resetAndExecuteServices();
                            nwtOperation.succeed();
                        } catch (VehicleCommsException vce) {
                            // A comms failure fails the operation and is rethrown to the outer
                            // handler, which turns it into VehicleCommunicationException.
                            nwtOperation.fail(vce.getMessage());
                            throw vce;
                        }

                        // Reached only after the inline test succeeds; the standalone path sets
                        // the flag in startNetworkTestApplication.
                        networkTestRan = true;
                        VehicleData vehicleData = getVehicleData();
                        Operation updateVehicleModelOperation = getOperation("UPDATE_VEHICLE_MODEL");
                        try {
                            updateVehicleModelOperation.start();
                            // Copies what the network found into the vehicle data; a topology
                            // failure is logged and the run continues.
                            VirtualNetworkHelper.updateVehicleData(vehicleData, virtualNetwork);
                            updateVehicleModelOperation.succeed();
                        } catch (TopologyDataException tde) {
                            updateVehicleModelOperation.fail(tde.getMessage());
                            LOG.warn("Unable to update vehicle information", tde);
                        }
                    }


                    // Starts as FINISHED and becomes ERROR only when the data collector result
                    // cannot be obtained.
                    ApplicationState javaNTestState = ApplicationState.FINISHED;

                    // True once collectors are handed to StartVehicleIdApplications; in that case
                    // the final vehicle submission below is skipped.
                    boolean dataCollectorRunning = false;
                    if (result != null) {
                        Operation dataCollectorsOperations = getOperation("DATA_COLLECTORS");
                        try {
                            dataCollectorsOperations.start();
                            // Blocks until the background manifest task finishes.
                            DataCollectorsResult dataCollectorsResult = result.get();
                            List<VehicleIDApplication> dataCollectors = dataCollectorsResult.getFilteredDataCollectorApplications();
                            boolean onlineMode = isOnlineMode();
                            // For example, a manifest with three collectors and none left after
                            // filtering reports all three as skipped, and the subtype becomes full
                            // only if the result succeeded. When offline, every collector is
                            // skipped whatever the filtering gave.
                            if (dataCollectors.isEmpty() || !onlineMode) {
                                submitApplicationStatuses(dataCollectorsResult.getDataCollectorApplications(),
                                                          dataCollectors, true);
                                // No data collectors to run: treat as full vehicle ID on success
                                if (dataCollectors.isEmpty() && dataCollectorsResult.isSuccess()) {
                                    vehicleIDSubtype = getFullVehicleIDSubtype();
                                }
                                LOG.info("[DC] Data collectors not started, isOnlineMode: {}", onlineMode);
                                networkTestCompleted = true;
                            } else {
                                // The network test status is reported as finished before
                                // collectors start; then only those filtered out are marked
                                // skipped.
                                submitApplicationStatus(javaNTestState);
                                dataCollectorRunning = true;
                                submitApplicationStatuses(dataCollectorsResult.getDataCollectorApplications(),
                                                          dataCollectors, false);
                                // The full subtype is set before the collectors start; notify
                                // lowers it to NOT_FULL_VID if any collector fails to start.
                                vehicleIDSubtype = getFullVehicleIDSubtype();
                                commandInvoker.invoke(new StartVehicleIdApplications(dataCollectors));
                                LOG.info("[DC] Data collectors started: {}", applicationListToString(dataCollectors));
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // Each failure path marks the test complete so the wait below cannot
                            // hang, and keeps the subtype at NOT_FULL_VID.
                            networkTestCompleted = true;
                            LOG.error("Error getting data collector applications", e);
                            javaNTestState = ApplicationState.ERROR;
                            vehicleIDSubtype = ApplicationStateSubtype.NOT_FULL_VID;
                        } catch (NoVehicleIdApplicationStartedException nvidse) {
                            networkTestCompleted = true;
                            LOG.error("Error starting data collector applications", nvidse);
                            // dataCollectorRunning is already true here, so the submission at the
                            // end is skipped; the vehicle is submitted on this path instead.
                            submitVehicle();
                            vehicleIDSubtype = ApplicationStateSubtype.NOT_FULL_VID;
                        } catch (ApplicationServiceException ase) {
                            networkTestCompleted = true;
                            LOG.error("Error running data collector applications", ase);
                            submitApplicationStatus(ApplicationState.ERROR);
                            vehicleIDSubtype = ApplicationStateSubtype.NOT_FULL_VID;
                        }
                        // When collectors were never started, nothing would ever signal
                        // completion, so the flag is set here.
                        if(!dataCollectorRunning)
                            networkTestCompleted = true;
                        try {
                            // Pushes an in-progress notification on each wakeup until notify
                            // reports that the last collector in the queue has stopped.
                            synchronized(networkTestWaitObject) {
                                while(!networkTestCompleted) {
                                    pushProgressNotification(ProgressNotification.Stage.INPROGRESS, VehicleIDStatus.NETWORK_TEST_INPROGRESS);
                                    networkTestWaitObject.wait();
                                }
                                dataCollectorsOperations.succeed();
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt ends the wait with a failed operation, and the method
                            // goes on as if the collectors had finished.
                            dataCollectorsOperations.fail("Vehicle ID wait was interrupted");
                            LOG.warn("Vehicle ID wait was interrupted");
                        }
                    }
                    // Vehicle submission and the network test status happen here only when the
                    // test ran and no collectors are running.
                    if(networkTestRan && !dataCollectorRunning) {
                        submitVehicle();
                        submitApplicationStatus(javaNTestState);
                    }
                    return networkTestRan;
                } catch (VehicleCommsException vce) {
                    // Lost vehicle communication marks the test complete and is rethrown as
                    // VehicleCommunicationException.
                    LOG.info("Unable to communicate with vehicle. Network test will not run", vce);
                    networkTestCompleted = true;
                    throw new VehicleCommunicationException("Lost communication to vehicle", vce);
                } finally {
                    if (virtualNetwork != null) {
                        virtualNetwork.setVehicleIdProcess(false);
                    }
                }
            } else {
                // Without a VCI, each known module and sub-node is marked as not responding, and
                // false is returned.
                if (virtualNetwork != null) {
                    for (BaseModule module : virtualNetwork.getModules()) {
                        VirtualNetworkHelper.updateModuleNoResponse(module.getAddressAsString(), module.getNetworkProtocol());
                    }
                    for (SubNodeModule subNodeModule : virtualNetwork.getSubNodes()) {
                        VirtualNetworkHelper.updateModuleNoResponse(subNodeModule.getAddressAsString(), subNodeModule.getNetworkProtocol());
                    }
                }
                LOG.warn("Network test did not run because device is not connected");
                return false;
            }
        } else {
            // In simulation or with an auto-populated VIN no test runs; an overridden vehicle
            // model is submitted when overrides are enabled and one is cached, and the test is
            // reported as skipped.
            LOG.warn("Network Test application not run in simulation mode! or Auto populated vin");
            networkTestCompleted = true;
            if (isOverrideSupported() && isOverriddenVehicleModelAvailable(vin)) {
                submitOverriddenVehicle();
            }
            submitApplicationStatus(ApplicationState.APPLICATION_SKIPPED);
            return false;
        }
    }

    private void submitVehicle() {
        // Submits the journaled vehicle under the shared descriptor; failures are only logged and
        // the operation failed, and the END notification is pushed on success and on failure.
        Operation submitVehicle = getOperation("SUBMIT_VEHICLE_MODEL");
        try {
            submitVehicle.start();
            pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_SUBMIT_VEHICLE_MODEL_START);
            LOG.info("Submitting vehicle");
            commandInvoker.invoke(new SubmitVehicle(getVehicleData().getJournaledVehicle(), APPLICATION, true));
            submitVehicle.succeed();
        } catch (VehicleSubmitException | FdrsRuntimeException e) {
            LOG.warn("Error submitting vehicle", e);
            submitVehicle.fail();
        }
        pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_SUBMIT_VEHICLE_MODEL_END);
    }


    private Future<DataCollectorsResult> retrieveDataCollectors() {
        // Offline returns null, which makes runVehicleIDApplications skip the whole data collector
        // block.
        if (!isOnlineMode()) {
            return null;
        }

        // The task reads the network test manifest, builds one VehicleIDApplication for each
        // chained application with its version taken from the manifest resources, filters that
        // list, then downloads the filtered collectors.
        return dataCollectorExecutor.submit(new Callable<DataCollectorsResult>() {
            @Override
            public DataCollectorsResult call() {
                Operation appManifestOperation = getOperation("GET_APPLICATION_MANIFEST");
                try {
                    Application javaNetworkTest =
                        new ApplicationBuilder(NETWORK_TEST_PROC_UID, null, null).buildVehicleIDApplication();
                    appManifestOperation.start();
                    ApplicationManifest manifest =
                        commandInvoker.invoke(new GetApplicationManifest(javaNetworkTest));
                    // A manifest without chained applications falls through to the empty result
                    // below.
                    if (manifest.getChainedApplications() != null) {
                        List<VehicleIDApplication> dataCollectors = new ArrayList<>();
                        for (ChainedApplication chainedApplication : manifest.getChainedApplications()
                                .getChainedApplications()) {
                            ApplicationBuilder builder =
                                new ApplicationBuilder(chainedApplication.getProcUid(), null, null);
                            builder = builder.setApplicationType(chainedApplication.getApplicationType());
                            builder = builder.setFunctionType(chainedApplication.getFunctionType());
                            builder = builder.setTitle("Data Collector");
                            builder = builder.setVersion(getDataCollectorVersion(manifest, chainedApplication.getProcUid()));
                            dataCollectors.add(builder.buildVehicleIDApplication());
                        }
                        LOG.info("[DC] Data collectors retrieved from {} manifest: {}", NETWORK_TEST_PROC_UID, applicationListToString(dataCollectors));
                        List<VehicleIDApplication> filteredDataCollectors = (List<VehicleIDApplication>) commandInvoker.invoke(
                                new FilterDataCollectors(dataCollectors));
                        List<VehicleIDApplication> downloadedFilteredVIDApplications =
                                (List<VehicleIDApplication>) commandInvoker.invoke(
                                        new DownloadVehicleIdApplications(filteredDataCollectors));
                        LOG.info("[DC] Data collectors after filtering process:{}", applicationListToString(filteredDataCollectors));
                        appManifestOperation.succeed();
                        // Carries the full list for skipped reporting, the downloaded filtered
                        // list that will be started, and success true.
                        return new DataCollectorsResult(dataCollectors, downloadedFilteredVIDApplications, true);
                    }
                    appManifestOperation.succeed();
                } catch (NetworkTestRequiredException ntre) {
                    // A required network test aborts the operation, while manifest or collector
                    // service failures fail it; each case then returns the empty result below.
                    LOG.warn("Skipping data collectors - {}", ntre.getMessage());
                    appManifestOperation.abort();
                } catch (ApplicationManifestServiceException amse) {
                    LOG.warn("Failed to get {} manifest - {}", NETWORK_TEST_PROC_UID, amse.getMessage());
                    appManifestOperation.fail(String.format("Failed to get %s manifest - %s", NETWORK_TEST_PROC_UID, amse.getMessage()));
                } catch (DataCollectorServiceException e) {
                    LOG.warn("Failed to getData collectors - {}", e.getMessage());
                    appManifestOperation.fail(String.format("Failed to get data collectors-%s", e.getMessage()));
                }
                // The empty result succeeds only when the vehicle has one of the NA_MARKET_MFCS
                // codes; with an empty list, success lets the caller raise the subtype to full.
                return new DataCollectorsResult(new ArrayList<>(),
                                                new ArrayList<>(),
                                                vehicleHasAnyMinorFeatureCode(
                                                        getVehicleData(), NA_MARKET_MFCS));
            }
        });
    }

    private boolean vehicleHasAnyMinorFeatureCode(VehicleData vehicleData, String[] mfc) {
        // Returns at the first matching code; a null vehicle or an empty code array gives false.
        for (String mfcString : mfc) {
            if (vehicleData.getVehicle() != null && vehicleData.getVehicle().hasFeature(mfcString)) {
                return true;
            }
        }
        return false;
    }

    private void submitOverriddenVehicle() {
        // Unlike submitVehicle, a submission failure here stops the caller with
        // VehicleIDServiceException.
        try {
            commandInvoker.invoke(new SubmitVehicle(getVehicleData().getJournaledVehicle(), APPLICATION, true));
        } catch (VehicleSubmitException vse) {
            throw new VehicleIDServiceException("Unable to submit vehicle", vse);
        }
    }

    private boolean isOverriddenVehicleModelAvailable(String vin) {
        try {
            RegionalSettings regionalSettings = (RegionalSettings) commandInvoker
                    .invoke(new GetRegionalSettings(GetRegionalSettings.Mode.DEFAULT_TO_EN_US));
            // The key is marked as an override resource, so only an overridden vehicle model
            // counts; lookup failures are treated as unavailable.
            ResourceKey resourceKey = new ResourceKey(ResourceType.VEHICLE, vin,
                    regionalSettings.getLanguage(), regionalSettings.getCountry());
            resourceKey.setOverrideResource(true);
            return commandInvoker.invoke(new VerifyResourceAvailability(resourceKey, false));
        } catch (ResourceException | UserServiceException ex) {
            LOG.warn("Overridden vehicle model is not available.", ex);
            return false;
        }
    }

    public boolean isNetworkTestRan() {
        // Logs the value before returning it; it reflects the most recent runVehicleIDApplications
        // call.
        LOG.info("NETWORK TEST RAN - {}", networkTestRan);
        return networkTestRan;
    }

    private boolean isVehicleModelSubmitted() {
        // Defaults to true so that a failed check still leads downloadSoftware to refresh the
        // software list.
        boolean vehicleModelSubmitted = true;
        try {
            vehicleModelSubmitted = commandInvoker.invoke(new GetVehicleModelSubmitted());
        } catch (VehicleSubmitException e) {
            LOG.info("Unable to check if vehicle model was submitted. Will re-request software list. {}", e);
        }
        return vehicleModelSubmitted;
    }

    private void selectVehicle(final String vin) {
        commandInvoker.invoke(new SelectVehicle(vin));
    }

    private void selectVehicle(final String vin, VehicleTemplate vehicleTemplate) throws VehicleIDServiceException {
        commandInvoker.invoke(new SelectVehicleWithTemplate(vin, vehicleTemplate));
    }

    private boolean isOverrideSupported() {
        // Boolean.parseBoolean gives false for a missing or non-true value, so these property
        // flags default to off.
        return Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.CACHE_OVERRIDE));
    }

    private boolean isSimulationMode() {
        return Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAKE_CONNECTION));
    }

    private VehicleData getVehicleData() {
        // Fetched through a command on every call; this class keeps no copy of the vehicle data.
        return commandInvoker.invoke(new GetVehicleData());
    }

    private void requestApplicationsAndComplexTools() throws VehicleServiceException {
        commandInvoker.invoke(new PopulateApplicationsAndComplexTools());
    }

    private void resetComplexToolCache(boolean async) {
        // The asynchronous form only logs failures through DefaultRequestOriginator, while the
        // synchronous form lets them reach the caller.
        if (async) {
            commandInvoker.invokeAsync(new ResetComplexToolCache(), new DefaultRequestOriginator("ResetComplexToolCache"));
        } else {
            commandInvoker.invoke(new ResetComplexToolCache());
        }
    }

    private boolean isOnlineMode() {
        return ConnectivityMode.ONLINE.equals(commandInvoker.invoke(new GetConnectivityMode()));
    }

    private void startFavoriteComplexToolsPredownload() {
        // A new single-thread pool per call, shut down right after submitting so its thread ends
        // once the task completes. The task starts the downloads and blocks until the downloader
        // reports completion.
        ExecutorService favDownloadExecutor = Executors.newFixedThreadPool(1);
        favDownloadJob = favDownloadExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                commandInvoker.invoke(new StartDownloadingFavoriteApplications(true));
                FavoriteApplicationsDownloader favDownloader = ServiceHelper.getService(FavoriteApplicationsDownloader.class);
                favDownloader.waitForDownloadComplete();
                return null;
            }
        });
        favDownloadExecutor.shutdown();
    }

    private void waitForComplexToolsPreDownloadCompletion() {
        // Waits for the pending predownload, logs its failure if any, and clears the field so
        // later calls return at once.
        if (favDownloadJob != null) {
            try {
               favDownloadJob.get();
            } catch (InterruptedException | ExecutionException e) {
                LOG.error(e.getMessage(), e);
            }
            favDownloadJob = null;
        }
    }

    private void requestSoftware() {
        // The complex tool list is requested synchronously between its START and END
        // notifications; the favourite download then runs in the background and only when online.
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.GET_SOFTWARE_START);
        pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_REQUEST_COMPLEXTOOLS_START);
        requestApplicationsAndComplexTools();
        pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_REQUEST_COMPLEXTOOLS_END);
        pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.GET_SOFTWARE_END);

        if (isOnlineMode()) {
            downloadFavoritesApplications();
        }
    }


    private void downloadFavoritesApplications() throws VehicleIDServiceException {
        // Runs on its own thread: waits for any predownload, and when the model is submitted and
        // the server is reachable, aborts running downloads and invalidates manifests so the
        // restart fetches fresh ones. An exception raised here stays on this thread.
        new Thread() {
            public void run() {
                pushProgressNotification(ProgressNotification.Stage.START, VehicleIDStatus.NETWORK_TEST_REQUEST_FAVORITES_APPLICATION_START);
                waitForComplexToolsPreDownloadCompletion();
                if (isVehicleModelSubmitted() && isOnlineMode() && isConnectedtoServer()) {
                    commandInvoker.invoke(new AbortDownloadingFavoriteApplications());
                    invalidateApplicationManifests();
                }
                commandInvoker.invoke(new StartDownloadingFavoriteApplications());
                pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.NETWORK_TEST_REQUEST_FAVORITES_APPLICATION_END);
            }
        }.start();
    }

    private void invalidateApplicationManifests() throws VehicleIDServiceException {
        // Manifest service failures are rethrown as ManifestUpdateException.
        try {
            commandInvoker.invoke(new InvalidateApplicationManifests());
        } catch (ApplicationManifestServiceException amsu) {
            throw new ManifestUpdateException(amsu);
        }
    }

    private void startNetworkTestApplication() {
        Operation nwtOperation = getOperation("NETWORK_TEST");
        try {
            nwtOperation.start();
            // The application is started while the lock is held, and notify needs the same lock,
            // so the stop signal cannot slip in before wait begins; interrupts are ignored and the
            // loop ends only after a wakeup.
            synchronized(networkTestApplicationWaitObject) {
                Application app = getNetworkTestApplication();
                commandInvoker.invoke(new StartApplication(app));
                while(! networkTestRan) {
                    try {
                        networkTestApplicationWaitObject.wait();
                        networkTestRan = true;
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }
            nwtOperation.succeed();
        } catch (ApplicationServiceException ase) {
            LOG.error("Unable to start Network Test application!", ase);
            nwtOperation.fail();
        }
    }

    private Application getNetworkTestApplication() {
        // Built once and reused, so abortNetworkTestApplication can find the same instance in the
        // running list.
        if(networkTestApplication == null) {
            ApplicationBuilder builder = new ApplicationBuilder(NETWORK_TEST_PROC_UID, "", "");
            builder.setApplicationType(OTXApplicationType.MODULENEUTRAL);
            networkTestApplication = builder.buildModuleNeutralApplication();
        }
        return networkTestApplication;
    }

    @Override
    public void notify(ApplicationNotification applicationNotification) {
        // A data collector that stops and sits last in its queue completes the network test wait;
        // a collector that fails to start lowers the subtype; the network test application
        // stopping wakes startNetworkTestApplication.
        if (ApplicationNotification.EventType.APPLICATION_STOPPED.equals(applicationNotification.getEventType())
                && (applicationNotification.getApplication().isApplicationTypeDataCollector()
                        || applicationNotification.getApplication().isFunctionTypeDataCollection())
                && isLastApplication(applicationNotification.getApplication(),
                                     applicationNotification.getApplicationQueue())) {
            networkTestCompleted = true;
            synchronized(networkTestWaitObject) {
                networkTestWaitObject.notifyAll();
            }
        } else if (ApplicationNotification.EventType.APPLICATION_FAIL_TO_START.equals(applicationNotification.getEventType())
                && (applicationNotification.getApplication().isApplicationTypeDataCollector()
                        || applicationNotification.getApplication().isFunctionTypeDataCollection())) {
            vehicleIDSubtype = ApplicationStateSubtype.NOT_FULL_VID;
        } else if (ApplicationNotification.EventType.APPLICATION_STOPPED.equals(applicationNotification.getEventType())
                && NETWORK_TEST_PROC_UID.equals(applicationNotification.getApplication().getProcUid())) {
            synchronized(networkTestApplicationWaitObject) {
                networkTestApplicationWaitObject.notifyAll();
            }
        }
    }

    private boolean isConnectedtoServer() {
        return commandInvoker.invoke(new RequestNetworkConnectivityStatus());
    }

    private boolean isLastApplication(Application application, List<Application> applicationQueue) {
        // For example, with queue A, B, C, stopping C gives index 2, which equals size minus one.
        // An application missing from an empty queue also counts as last, because both sides are
        // -1.
        return applicationQueue.indexOf(application) == applicationQueue.size() - 1;
    }

    @Override
    public Date getLastRunNetworkTest(String vin) {
        // Returns the time of the call; the VIN is not consulted.
        return new Date();
    }

    @Override
    public void cancelVehicleIDProcess() {
        // Holds the wait lock for the whole cancel; the caller waiting in performVehicleIDProcess
        // has released it inside wait, and this acts only while the run is unfinished.
        synchronized(vehicleIdWaitObject) {
            if(!vehicleIdFinished) {
                try {
                    LOG.info("Cancelling Vehicle ID");
                    abortApplicationQueue();
                    commandInvoker.invoke(new AbortDownloadingFavoriteApplications());
                    pushProgressNotification(ProgressNotification.Stage.END, VehicleIDStatus.VEHICLE_ID_CANCELLED);
                    // ABORTED is reported only when the last reported state is still
                    // REQUESTED_START, so a finished or skipped test keeps its status.
                    if(applicationStatus.getState() == ApplicationState.REQUESTED_START) {
                        submitApplicationStatus(ApplicationState.ABORTED);
                    }
                } finally {
                    try {
                        // Nested finally blocks make sure the worker is stopped, the connection
                        // closed and the caller released even when the abort steps above throw.
                        vehicleIdThreadGroup.stop();
                        if(isNetworkTestStandalone()) {
                            abortNetworkTestApplication();
                        }
                        commandInvoker.invoke(new CloseVehicleConnection());

                        if (virtualNetwork != null) {
                            virtualNetwork.cleanUp();

                        }
                    } finally {
                        // Releases the caller with vehicleIdFinished set, so the worker's own
                        // failure caused by the cancel is not reported.
                        notifyWaitObject();
                        LOG.info("Cancelled Vehicle ID process");
                    }
                }
            }
        }
    }

    private void abortNetworkTestApplication() {
        // Aborts only if the network test application is running; if the abort fails, any waiters
        // on networkTestWaitObject are woken.
        if(((List<Application>) commandInvoker.invoke(new GetRunningApplications())).contains(getNetworkTestApplication())) {
            try {
                commandInvoker.invoke(new AbortApplication(getNetworkTestApplication()));
            } catch (AbortFailedException afe) {
                LOG.error("Aborting network test application failed", afe);
                synchronized(networkTestWaitObject) {
                    networkTestWaitObject.notifyAll();
                }
            }
        }
    }

    private void abortApplicationQueue() {
        try {
            // A failure to abort the queue is logged at debug level and the cancel continues.
            commandInvoker.invoke(new AbortApplicationQueue());
        } catch (ApplicationServiceException e) {
            LOG.debug("Aborting application queue failed", e);
        }
    }

    private void submitApplicationStatus(ApplicationState state) {
        // Changes the shared status object and reports it under the shared descriptor.
        applicationStatus.setState(state);
        submitApplicationStatus(APPLICATION, applicationStatus);
    }

    private void submitApplicationStatus(Application application, ApplicationStatus applicationStatus) {
        try {
            // Status failures are only logged, so reporting never stops a vehicle ID run.
            commandInvoker.invoke(new SubmitApplicationStatus(application, applicationStatus));
        } catch (ApplicationStatusServiceException apsse) {
            LOG.error("Error during submitting application state", apsse);
        }
    }

    private void tryAndConnect() {
        try {
            // A failed HS connect is only logged; callers then decide using the VCI connection
            // check.
            comms.connect(VehicleNetwork.HS);
        } catch (VehicleCommsException vce) {
            LOG.info("Unable to connect to device", vce);
        }
    }

    @Override
    public List<DTC> readAllDtcs() throws DtcServiceException {
        // Rebuilds the network, connects and requires a VCI, then reads DTCs into the network,
        // copies them into the EVIS data and returns that list; every failure leaves as
        // DtcServiceException.
        try {
            initVirtualNetwork();
            tryAndConnect();
            if (!isVciDeviceConnected()){
                throw new DtcServiceException("DTCs not read because device is not connected");
            } else {
                virtualNetwork.readAllDtc();
                VehicleData vehicleData = getVehicleData();
                VirtualNetworkHelper.copyDTCsToEvisData(vehicleData, virtualNetwork);
                return vehicleData.getEvisData().getDTCList().getDTCs();
            }
        } catch(VehicleIDServiceException vise) {
            throw new DtcServiceException("Unable to read DTCs", vise);
        } catch (VehicleCommsException vce) {
            throw new DtcServiceException("Unable to communicate with vehicle. DTCs not read", vce);
        }
    }

    @Override
    public void clearAllDtcs() throws DtcServiceException {
        // Same sequence as readAllDtcs, except that DTCs are cleared and the EVIS data is
        // refreshed from the network afterwards.
        try {
            initVirtualNetwork();
            tryAndConnect();
            if (!isVciDeviceConnected()){
                throw new DtcServiceException("DTCs not cleared because device is not connected");
            } else {
                virtualNetwork.clearAllDtcs();
                VirtualNetworkHelper.copyDTCsToEvisData(getVehicleData(), virtualNetwork);
            }
        } catch (VehicleCommsException vce) {
            throw new DtcServiceException("Unable to communicate with vehicle. DTCs not cleared", vce);
        } catch (VehicleIDServiceException vise) {
            throw new DtcServiceException("Unable to clear DTCs", vise);
        }
    }

    @Override
    public List<DTC> requestDtcData(String vin, Long date) {
        throw new UnsupportedOperationException("requestDtcData");
    }

    public void stop() {
        // After shutdownNow, further collector lookups are rejected by the executor and any
        // running task is interrupted.
        dataCollectorExecutor.shutdownNow();
    }

    private boolean isNetworkTestStandalone() {
        return Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAST_NETWORKTEST_STANDALONE));
    }

    private Operation getOperation(String operationId) {
        // Operations are keyed by this class name and the id, with the configured operation name
        // property.
        return OperationManager.getOperation(this.getClass().getName(), operationId,
                OperationManager.getProperty(VEHICLEID_OPERATION_PROPERTY));
    }

    private void pushProgressNotification(ProgressNotification.Stage stage, VehicleIDStatus vehicleIDStatus) {
        // The second element is the subtype name only for NETWORK_TEST_END and an empty string
        // otherwise; sending is asynchronous, and failures are only logged.
        ProgressNotification progressNotification = new ProgressNotification(VEHICLE_ID_PROGRESS_TYPE,
                stage,
                new String[]{vehicleIDStatus.name(),
                        VehicleIDStatus.NETWORK_TEST_END.equals(vehicleIDStatus) ? vehicleIDSubtype.name() : ""});
        commandInvoker.invokeAsync(new PushNotification(
                 PushNotificationType.PROGRESS, progressNotification),
                new DefaultRequestOriginator("PushNotification - Unable to notify listeners"));
    }

    private String getDataCollectorVersion(ApplicationManifest manifest, String procUid) {
        // Returns the version of the first resource whose UID matches procUid, ignoring case; null
        // when there are no resources or no match.
        Set<ResourceMetadata> applicationResources = manifest.getApplicationResources();
        if (applicationResources == null || applicationResources.isEmpty()) {
            return null;
        }
        for (ResourceMetadata data : applicationResources) {
            if (data.getResourceKey().getUid().equalsIgnoreCase(procUid)) {
                return data.getVersion();
            }
        }
        return null;
    }

    private boolean isJv() {
        // The manufacturer is derived from the current VIN; an MEB vehicle also counts.
        String vin = commandInvoker.invoke(new GetCurrentVin());
        VehicleData vehicleData = getVehicleData();
        VehicleManufacturer manufacturer = VehicleManufacturer.fromVin(new Vin(vin), true);
        return VehicleManufacturer.JMC.equals(manufacturer) || VehicleManufacturer.VW.equals(manufacturer)
                || vehicleData.isMEBVehicle();
    }

    private boolean isGFDRSClient() {
        return Client.GFDRS.equals(commandInvoker.invoke(new GetApplicationClient()));
    }

    private static class DefaultRequestOriginator implements RequestOriginator<Void> {

        private final String commandFailedDesc;

        public DefaultRequestOriginator(String commandName) {
            this.commandFailedDesc = commandName;
        }

        @Override
        public void onCommandExecutionSuccess(Void result) {
            // Do nothing here
        }

        @Override
        public void onCommandExecutionError(Exception e) {
            LOG.error("Command execution failed : " + commandFailedDesc, e);
        }
    }

    private boolean isForceNtSubmit() {
        return Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FORCE_NETWORKTEST_SUBMIT));
    }

    private boolean isVMSubmitDisabled() {
        return Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.DISABLE_ANALYZE_LOG));
    }

    private void refreshVehicleData(String vin) {
        // A forced network test submit drops the cached model and translations, clears vehicle
        // data and reloads translations in the background; otherwise, when online and connected,
        // the selected vehicle is refreshed. The network test manifest is invalidated in both
        // cases.
        if (isForceNtSubmit() && !isVMSubmitDisabled() && !isSimulationMode()) {
            invalidateVehicleModel(vin);
            invalidateFeatureCodeTranslations(vin);
            commandInvoker.invoke(new ClearVehicleData());
            commandInvoker.invokeAsync(
                    new LoadTranslations(null, null, new TranslationKey[]{new FeatureCodeTranslationKey(vin, "")}),
                    new DefaultRequestOriginator("LoadTranslations"));
        } else if (isOnlineMode() && isConnectedtoServer()) {
            commandInvoker.invoke(new RefreshSelectedVehicle(false));
        }
        invalidateJavaNTManifest(vin);
    }

    private String applicationListToString(List<VehicleIDApplication> applications) {
        // For example, collectors A and B give " A B" and an empty list gives " none"; the leading
        // space follows the colon in the log messages.
        if (applications.size() == 0) {
            return " none";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (VehicleIDApplication application : applications) {
            stringBuilder.append(String.format(" %s", application.getProcUid()));
        }
        return stringBuilder.toString();
    }

    private ApplicationStateSubtype getFullVehicleIDSubtype() {
        try {
            // SKIP_SPECIFIC maps to FULL_GENERIC_VID; any other mode, or a failure to read the
            // mode, gives FULL_VID.
            DataCollectionMode dataCollectionMode =
                    commandInvoker.invoke(new GetDataCollectionMode());
            if (dataCollectionMode.equals(DataCollectionMode.SKIP_SPECIFIC)) {
                return ApplicationStateSubtype.FULL_GENERIC_VID;
            }
        } catch (DataCollectorServiceException dcse) {
            LOG.error("Could not get data collection mode", dcse);
        }

        // Default to full VID for unknown cases
        return ApplicationStateSubtype.FULL_VID;
    }

    private void submitApplicationStatuses(List<VehicleIDApplication> dataCollectors,
                                           List<VehicleIDApplication> filteredDataCollectors,
                                           boolean skipAll) {
        // For example, collectors A, B and C with filtered list B mark A and C skipped; with
        // skipAll true all three are marked.
        for (VehicleIDApplication dataCollector : dataCollectors) {
            if (skipAll || !filteredDataCollectors.contains(dataCollector)) {
                ApplicationStatus applicationStatus = new ApplicationStatus(null);
                applicationStatus.setState(ApplicationState.APPLICATION_SKIPPED);
                submitApplicationStatus(dataCollector, applicationStatus);
            }
        }
    }

    private boolean isLightNT() {
        // True only for LIGHT, because SOFTWARE_UPDATE is stored as FULL.
        return NetworkTestMode.LIGHT.equals(networkTestMode);
    }
}
