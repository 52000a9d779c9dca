/*
 * Waits until both the J2534 and DoIP vehicle comms services are available, then builds the
 * self-test, DSP comms, DTC and DID service singletons and publishes them in the OSGi registry.
 * startBundle only asks the initializer to wait. All creation and registration happen later in the
 * callback, which receives the resolved services and the bundle context.
 */
package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.doipimpl.DoIPVehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.dsp.domain.vehicle.services.DspCommsService;
import com.melbevan.dsp.domain.vehicle.services.SelftestService;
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
 * Bundle activator registering the self-test, comms, DTC and DID services.
 */
public class Activator extends AsyncBundleActivator {
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    @Override
    public void startBundle(BundleContext bundleContext, Initializer initializer) throws Exception {
        LOG.info("Bundle started.");

        // The callback looks up the resolved comms services in its map by these same two class
        // objects.
        initializer.waitForServices(new ServiceWaitCallbackImpl(), new Class[] { J2534VehicleComms.class,
                DoIPVehicleComms.class });
    }

    private static class ServiceWaitCallbackImpl implements ServiceWaitCallback {
        @Override
        public void servicesAvailable(Map<Class, Object> services, BundleContext context) throws Exception {
            // The J2534 comms is handed to both the self-test and the DSP comms singletons, while
            // the DoIP comms is attached only to the self-test service below.
            VehicleComms j2534Comms = (VehicleComms) services.get(J2534VehicleComms.class);
            VehicleComms doipComms = (VehicleComms) services.get(DoIPVehicleComms.class);

            RetrieveDTCService selftestServiceImpl = RetrieveDTCService.getSingleton(j2534Comms);
            DspCommsService commsServiceImpl = DspCommsServiceImpl.getSingleton(j2534Comms);
            // DTC Service
            DTCCommsService dtcCommsServiceImpl = DTCCommsServiceImpl.getSingleton();
            // Read DID Service
            DIDCommsService didCommsServiceImpl = DIDCommsServiceimpl.getSingleton();

            // For selftestServiceImpl
            selftestServiceImpl.setDoIPComms(doipComms);
            // The DoIP comms is set before this registration, so the self-test service already
            // holds it when it is published. The RetrieveDTCService object is registered under the
            // SelftestService interface, and each of the four services gets an empty property
            // table.
            context.registerService(SelftestService.class, selftestServiceImpl, new Hashtable<>());
            context.registerService(DspCommsService.class, commsServiceImpl, new Hashtable<>());
            context.registerService(DTCCommsService.class, dtcCommsServiceImpl, new Hashtable<>());
            context.registerService(DIDCommsService.class, didCommsServiceImpl, new Hashtable<>());

        }
    }

}
