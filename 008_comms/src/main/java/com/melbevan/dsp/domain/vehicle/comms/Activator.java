/*
 * Starts the bundle asynchronously: startBundle registers a callback with the initializer and
 * returns. The initializer calls servicesAvailable only once all three required services are
 * present, passing them keyed by class together with the bundle context.
 */
package com.melbevan.dsp.domain.vehicle.comms;

import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.manager.ServiceManager;
import com.melbevan.otx.services.system.SystemInformation;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Activator for vehicle-comms
 */
public class Activator extends AsyncBundleActivator {

    @Override
    public void startBundle(BundleContext bundleContext, Initializer initializer) throws Exception {
        // The array lists the service types the initializer must resolve before the callback runs;
        // they arrive as the keys of the services map.
        initializer.waitForServices(new ServiceWaitCallbackImpl(),
                                    new Class[]{CommandInvoker.class,
                                    SystemInformation.class,
                                    ServiceManager.class});
    }

    private static class ServiceWaitCallbackImpl implements ServiceWaitCallback {
        @Override
        public void servicesAvailable(final Map<Class, Object> services, final BundleContext context) throws Exception {
        }
    }
}
