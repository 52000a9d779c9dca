// Stand-in for the host: an embedded Felix framework with the platform stand-ins, the simulated vehicle and every built folder's Activator.
package stubs.launcher;

import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.manager.ServiceManager;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification.ConnectionState;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification.VehicleEventCode;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.system.SystemInformation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.launch.Framework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.platform.ApplicationService;
import stubs.platform.MasterDidListService;
import stubs.platform.VehicleSelectionService;
import stubs.vehicle.SimulatedVehicle;
import stubs.vehicle.VehicleFile;

public final class Launcher {

    private static final Logger LOG = LoggerFactory.getLogger(Launcher.class);

    /** The Activators of the folders, in start order; 001_melbevan and 005_vehicle have none. */
    private static final String[] ACTIVATORS = {
        "com.melbevan.dsp.domain.vehicle.comms.Activator",
        "com.melbevan.dsp.domain.vehicle.comms.doipimpl.Activator",
        "com.melbevan.dsp.domain.vehicle.comms.j2534impl.Activator",
        "com.melbevan.dsp.domain.vehicle.data.api.impl.Activator",
        "com.melbevan.dsp.domain.application.services.Activator",
        "com.melbevan.dsp.domain.vehicle.apps.readvin.Activator",
        "com.melbevan.dsp.domain.vehicle.apps.vehicleid.Activator",
    };

    private static volatile Framework framework;
    private static Path storage;
    private static final Deque<BundleActivator> STARTED = new ArrayDeque<>();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Path.of(args[0]) : null);
        Framework running = framework;
        Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop));
        running.waitForStop(0);
    }

    /** Starts the framework with the vehicle of the file (null: the sample vehicle) and returns its context. */
    public static synchronized BundleContext start(Path vehicleFile) throws Exception {
        if (framework != null) {
            throw new IllegalStateException("Already started");
        }
        VehicleFile vehicle = vehicleFile == null ? VehicleFile.sample() : VehicleFile.read(vehicleFile);
        storage = Files.createTempDirectory("felix");
        Framework fw = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, storage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        fw.start();
        framework = fw;
        BundleContext context = fw.getBundleContext();
        context.addServiceListener(event -> {
            if (event.getType() == ServiceEvent.REGISTERED) {
                LOG.info("Service registered: {}",
                        Arrays.toString((String[]) event.getServiceReference().getProperty(Constants.OBJECTCLASS)));
            }
        });
        registerStandIns(context, vehicle);
        for (String name : ACTIVATORS) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                LOG.debug("Not on the class path: {}", name);
                continue;
            }
            // Each Activator is built by reflection and started with the context of the
            // framework's system bundle, and no bundle is installed for it. In a standard OSGi
            // framework, each bundle's Activator is started by the framework with that bundle's
            // own context when the bundle starts.
            BundleActivator activator = (BundleActivator) type.getDeclaredConstructor().newInstance();
            activator.start(context);
            STARTED.push(activator);
            LOG.info("Started {}", name);
        }
        return context;
    }

    /** Registers the platform stand-in services and the simulated vehicle with its device. */
    private static void registerStandIns(BundleContext context, VehicleFile vehicle) {
        Notifier notifier = new Notifier();
        SimulatedVehicle simulated = new SimulatedVehicle(vehicle);
        simulated.onDetach(() -> notifier.push(PushNotificationType.VEHICLE_CONNECTION, new VehicleConnectionNotification(
                ConnectionState.DISCONNECTED, VehicleEventCode.VCI_DISCONNECTED)));
        context.registerService(CommandInvoker.class, new CommandInvoker(context), null);
        context.registerService(Notifier.class, notifier, null);
        context.registerService(ServiceManager.class, new ServiceManager(), null);
        context.registerService(SystemInformation.class, new SystemInformation(), null);
        context.registerService(SimulatedVehicle.class, simulated, null);
        context.registerService(DeviceConnection.class, simulated.getDeviceConnection(), null);
        context.registerService(ApplicationService.class, new ApplicationService(notifier), null);
        MdlResolverFactory resolverFactory = new MdlResolverFactory();
        MasterDidListService masterDidList = MasterDidListService.of(vehicle, resolverFactory);
        context.registerService(MdlResolverFactory.class, resolverFactory, null);
        context.registerService(MasterDidListService.class, masterDidList, null);
        context.registerService(VehicleSelectionService.class, new VehicleSelectionService(vehicle, masterDidList), null);
    }

    /** Stops the Activators and the framework. */
    public static synchronized void stop() {
        Framework fw = framework;
        if (fw == null) {
            return;
        }
        while (!STARTED.isEmpty()) {
            BundleActivator activator = STARTED.pop();
            try {
                activator.stop(fw.getBundleContext());
            } catch (Exception e) {
                LOG.warn("Stop of {} failed", activator.getClass().getName(), e);
            }
        }
        try {
            fw.stop();
            fw.waitForStop(10_000);
        } catch (Exception e) {
            LOG.warn("Framework stop failed", e);
        }
        framework = null;
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            LOG.debug("Framework storage not removed", e);
        }
    }

    static Framework framework() {
        return framework;
    }
}
