/*
 * Registers a ReadVehicleIdentificationNumber as the OSGi ReadVinHelper service once the bundle
 * starts. Registration is deferred through the Initializer until both CommandInvoker and
 * J2534VehicleComms are available, because the reader looks both up when it is constructed.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin;

import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.deviceconnection.ReadVinHelper;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends AsyncBundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    @Override
    public void startBundle(BundleContext bundleContext, Initializer initializer) throws Exception {
        LOG.info("================ Starting Read VIN =======================");
        // The callback runs only after both listed services are present. Without this wait, the
        // reader's constructor could run before its ServiceHelper lookups can succeed.
        initializer.waitForServices(new ServiceWaitCallbackImpl(), CommandInvoker.class, J2534VehicleComms.class);
    }

    private static class ServiceWaitCallbackImpl implements ServiceWaitCallback {
        @Override
        public void servicesAvailable(Map<Class, Object> services, BundleContext context) throws Exception {
            // One reader instance is created per activation and registered with empty service
            // properties.
            ReadVehicleIdentificationNumber readVin = new ReadVehicleIdentificationNumber();
            context.registerService(ReadVinHelper.class, readVin, new Hashtable());
        }
    }
}
