/*
 * Starts the bundle asynchronously. Once both the MDL resolver factory and the command invoker
 * services are available, the callback passes the resolver factory to VirtualNetworkHelper's
 * static setter. It then publishes a DSP tester access interface, built on the command invoker, as
 * the TesterAccessInterfaceService. The resolver factory is set before the service is registered,
 * so it is already in place before any consumer can obtain that service.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.vehicle.virtualnetwork.DspTesterAccessInterfaceImpl;
import com.melbevan.dsp.domain.vehicle.virtualnetwork.VirtualNetworkHelper;
import com.melbevan.etis.runtime.mdl.resolver.MdlResolverFactory;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.vehicle.TesterAccessInterfaceService;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class Activator extends AsyncBundleActivator {


    @Override
    public void startBundle(final BundleContext pBundleContext, Initializer pInitializer) throws Exception {
        // This returns as soon as the wait is requested; the callback runs only after both listed
        // services are present.
        pInitializer.waitForServices(new ServiceWaitCallbackImpl(), MdlResolverFactory.class, CommandInvoker.class);
    }

    private static final class ServiceWaitCallbackImpl implements ServiceWaitCallback {

        @Override
        public void servicesAvailable(Map<Class, Object> services, BundleContext context) throws Exception {
            // The services map is keyed by the requested classes, so each get returns the service
            // matching its cast.
            MdlResolverFactory mdlresolvers = (MdlResolverFactory) services.get(MdlResolverFactory.class);
            CommandInvoker commandInvoker = (CommandInvoker) services.get(CommandInvoker.class);

            VirtualNetworkHelper.setMdlResolverFactory(mdlresolvers);

            //TesterAccessInterfaceService
            TesterAccessInterfaceService testerAccessInterfaceService = new DspTesterAccessInterfaceImpl(commandInvoker);
            // Registered with an empty property table.
            context.registerService(TesterAccessInterfaceService.class, testerAccessInterfaceService, new Hashtable<String, String>());
        }
    }

}
