/*
 * Starts the J2534 comms bundle asynchronously: startBundle only asks the initializer to wait for
 * the command invoker and the notifier. Once both are present, the callback builds one
 * J2534VehicleComms on that command invoker, publishes it and hooks it to vehicle connection
 * notifications. Nothing is registered until both services appear.
 */
package com.melbevan.dsp.domain.vehicle.comms.j2534impl;

import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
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

/**
 * Activator for the J2534 vehicle comms bundle
 */
public class Activator extends AsyncBundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    @Override
    public void startBundle(BundleContext context, Initializer initializer) throws Exception {

        LOG.info("Bundle started.");

        // The Notifier is only waited for and never read here; the subscription itself is made by
        // a command sent through the command invoker.
        initializer.waitForServices(
                new ServiceWaitCallbackImpl(),
                CommandInvoker.class,
                Notifier.class
        );


    }

    /**
     * Registers the comms object as a service first, under its own type and as the VehicleComms,
     * then subscribes the same instance to vehicle connection events so that a disconnect drops
     * its channels.
     */
    private static class ServiceWaitCallbackImpl implements ServiceWaitCallback {

        @Override
        public void servicesAvailable(Map<Class, Object> services, BundleContext context) throws Exception {

            CommandInvoker commandInvoker = (CommandInvoker) services.get(CommandInvoker.class);
            final J2534VehicleComms commsObj = new J2534VehicleComms(commandInvoker);
            // Published with empty properties, so consumers asking for either interface name get
            // this same instance.
            context.registerService(new String[] {J2534VehicleComms.class.getName(), VehicleComms.class.getName()},
                    commsObj, new Hashtable<>());

            LOG.info("Registered service.");

            commandInvoker.invoke(new RegisterPushNotificationListener(PushNotificationType.VEHICLE_CONNECTION, commsObj));

        }

    }


}
