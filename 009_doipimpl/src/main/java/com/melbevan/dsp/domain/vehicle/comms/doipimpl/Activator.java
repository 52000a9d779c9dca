/*
 * Builds one DoIP comms object once the command invoker and notifier services are both available,
 * publishes it as a service and subscribes it to vehicle connection notifications. startBundle
 * only asks the async initializer to wait. The nested callback does the work once both services
 * arrive, and uses the invoker twice: as the constructor argument and to send the subscription
 * command.
 */
package com.melbevan.dsp.domain.vehicle.comms.doipimpl;

import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.osgi.utils.async.AsyncBundleActivator;
import com.melbevan.otx.osgi.utils.async.Initializer;
import com.melbevan.otx.osgi.utils.async.ServiceWaitCallback;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;
import com.melbevan.otx.services.notifier.command.RegisterPushNotificationListener;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends AsyncBundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    @Override
    public void startBundle(final BundleContext bundleContext, final Initializer initializer) {
        LOG.info("Bundle started.");
        // wait for the required services before registering
        initializer.waitForServices(new ServiceWaitCallbackImpl(), CommandInvoker.class, Notifier.class);
    }

    /**
     * Called once both requested services are present. Only the invoker is read from the map.
     */
    private static class ServiceWaitCallbackImpl implements ServiceWaitCallback {

        @Override
        public void servicesAvailable(final Map<Class, Object> services,
                                      final BundleContext context) throws Exception {
            CommandInvoker commandInvoker = (CommandInvoker)services.get(CommandInvoker.class);
            DoIPVehicleComms commsObj = new DoIPVehicleComms(commandInvoker);
            context.registerService(DoIPVehicleComms.class, commsObj, new Hashtable<String, Object>());
            LOG.info("Registered service.");
            // The registered service is also the listener, so a vehicle disconnect notification
            // makes that same instance dispose its channels.
            commandInvoker.invoke(new RegisterPushNotificationListener(
                    PushNotificationType.VEHICLE_CONNECTION, commsObj));
        }
    }
}
