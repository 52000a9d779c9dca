/*
 * Waits until both the J2534 and the DoIP vehicle comms services are available, then builds four
 * service implementations and publishes them to the OSGi registry. The J2534 comms object is the
 * main channel given to the service processor and to the DSP comms service. The DoIP comms object
 * is added to the service processor afterwards through setDoIPComms. The DTC and DID services are
 * fetched as singletons that take no comms argument.
 */
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.dsp.domain.vehicle.services.DspCommsService;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.vehicle.comms.DIDCommsService;
import com.melbevan.otx.services.vehicle.comms.DTCCommsService;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class retrieves and registers local instances of the services
 * implemented in this OSGI bundle.
 */
public class Activator extends AsyncBundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    /**
     * Waits for the vehicle comms services, then creates each service implementation
     * and registers it as a service to the OSGI platform.
     *
     * @param bundleContext The OSGI bundle context for this bundle.
     * @param initializer   The initializer used to wait for required services.
     */
    @Override
    public void startBundle(BundleContext bundleContext, Initializer initializer) throws Exception {
        LOG.info("Bundle started.");
        // Nothing is registered here; all registration happens in the callback, so no service is
        // published before both comms classes are present in the services map.
        initializer.waitForServices(new ServiceWaitCallbackImpl(),
                J2534VehicleComms.class,
                DoIPVehicleComms.class);
    }

    private static class ServiceWaitCallbackImpl implements ServiceWaitCallback{

        @Override
        public void servicesAvailable(final Map<Class, Object> services, final BundleContext context) throws Exception {
            // The map is keyed by the same classes passed to waitForServices, so each lookup finds
            // the service that was waited for; both are used through the shared VehicleComms
            // interface.
            final VehicleComms j2534Comms = (VehicleComms) services.get(J2534VehicleComms.class);
            final VehicleComms doipComms = (VehicleComms) services.get(DoIPVehicleComms.class);

            // The processor and the DSP comms service both get the J2534 object as their main
            // channel; DoIP is added separately below.
            final ServiceProcessorImpl serviceProcessorImpl = ServiceProcessorImpl.getSingleton(j2534Comms);
            final DspCommsService commsServiceImpl = DspCommsServiceImpl.getSingleton(j2534Comms);
            final DTCCommsService dtcCommsServiceImpl = DTCCommsServiceImpl.getSingleton();
            final DIDCommsService didCommsServiceImpl = DIDCommsServiceimpl.getSingleton();

            // DoIP comms is attached before registration, so any consumer that gets the
            // ServiceProcessor from the registry already has both channels.
            serviceProcessorImpl.setDoIPComms(doipComms);
            // Each implementation is registered under its interface with an empty property table.
            context.registerService(ServiceProcessor.class,
                    serviceProcessorImpl, new Hashtable<String, Object>());
            context.registerService(DspCommsService.class,
                    commsServiceImpl, new Hashtable<String, Object>());
            context.registerService(DTCCommsService.class,
                    dtcCommsServiceImpl, new Hashtable<String, Object>());
            context.registerService(DIDCommsService.class,
                    didCommsServiceImpl, new Hashtable<String, Object>());
        }
    }
}
