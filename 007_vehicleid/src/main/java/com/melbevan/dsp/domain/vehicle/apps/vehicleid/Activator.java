package com.melbevan.dsp.domain.vehicle.apps.vehicleid;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.etis.runtime.apps.otx.utils.services.DtcService;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.vehicle.VehicleIDService;
import com.melbevan.otx.services.vehicle.VinCheck;
import com.melbevan.otx.services.vehicle.comms.VehicleCommsService;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Activator class that is invoked when the bundle is started and stopped.
 * This class should be for any setup that is needed to be done for the entire bundle and not for only a single
 * class.
 */
public class Activator extends AsyncBundleActivator
{
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);
    /**
     * Assigned only once the required services arrive, so it stays null if the bundle stops before
     * then.
     */
    private DspVehicleIDService vehicleIdService;

    /**
     * This method is called when the bundle is started.
     *
     * @param bundleContext  The OSGi bundle context
     * @param initializer Can be used to delay bundle startup until specified OSGi services become available.
     * @throws Exception If this plug-in fails to start
     */
    @Override
    public void startBundle(BundleContext bundleContext, Initializer initializer) throws Exception {
        LOG.info("Bundle started.");

        Class[] requiredServicesClass = new Class[] {
                                            CommandInvoker.class,
                                            J2534VehicleComms.class,
                                            DoIPVehicleComms.class,
                                            Notifier.class
                                        };

        // servicesAvailable runs only after all four listed services are present; nothing is built
        // or registered before that.
        initializer.waitForServices(new ServiceWaitCallbackImpl(), (Class[]) requiredServicesClass);
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
        // Null when stop comes before the services became available.
        if (vehicleIdService != null) {
            vehicleIdService.stop();
        }
    }

    /**
     * Builds the vehicle ID service from the awaited services and publishes it.
     */
    private final class ServiceWaitCallbackImpl implements ServiceWaitCallback {
        @Override
        public void servicesAvailable(Map<Class, Object> services, BundleContext context) throws Exception {
            CommandInvoker commandInvoker = (CommandInvoker) services.get(CommandInvoker.class);
            VehicleComms j2534Comms = (VehicleComms) services.get(J2534VehicleComms.class);
            VehicleComms doipComms = (VehicleComms) services.get(DoIPVehicleComms.class);
            LOG.info("Services available, j2534 comms = {}, doip comms = {}.", j2534Comms, doipComms);

            vehicleIdService = new DspVehicleIDService(commandInvoker, j2534Comms);
            // DoIP comms are set before the instance is published, so no consumer sees it holding
            // only J2534 comms.
            vehicleIdService.setDoIPComms(doipComms);

            Notifier notifier = (Notifier) services.get(Notifier.class);
            // Listening for APPLICATION push notifications starts before the instance is
            // registered as a service.
            notifier.registerPushNotificationListener(PushNotificationType.APPLICATION, vehicleIdService);

            // One instance is published under three interfaces; the comms service below is a
            // separate object over the same two transports.
            context.registerService(VehicleIDService.class, vehicleIdService, new Hashtable());
            context.registerService(DtcService.class, vehicleIdService, new Hashtable());
            context.registerService(VinCheck.class, vehicleIdService, new Hashtable());
            context.registerService(VehicleCommsService.class,
                    new DspVehicleCommsService(commandInvoker, j2534Comms, doipComms), new Hashtable());
        }
    }
}
