// Stand-in for the platform's asynchronous bundle activator: calls back once every listed service class is registered.
package com.melbevan.otx.osgi.utils.async;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncBundleActivator implements BundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(AsyncBundleActivator.class);

    private final List<ServiceTracker<Object, Object>> trackers = new CopyOnWriteArrayList<>();

    public abstract void startBundle(BundleContext context, Initializer initializer) throws Exception;

    @Override
    public void start(BundleContext context) throws Exception {
        startBundle(context, (callback, services) -> waitForServices(context, callback, services));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        trackers.forEach(ServiceTracker::close);
        trackers.clear();
    }

    @SuppressWarnings("rawtypes")
    private void waitForServices(BundleContext context, ServiceWaitCallback callback, Class<?>... services) {
        int wanted = new HashSet<>(Arrays.asList(services)).size();
        Map<Class, Object> found = new ConcurrentHashMap<>();
        AtomicBoolean called = new AtomicBoolean();
        for (Class<?> type : services) {
            ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context, type.getName(), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    Object service = super.addingService(reference);
                    found.putIfAbsent(type, service);
                    if (found.size() == wanted && called.compareAndSet(false, true)) {
                        try {
                            callback.servicesAvailable(found, context);
                        } catch (Exception e) {
                            LOG.error("Start of {} failed", AsyncBundleActivator.this.getClass().getName(), e);
                        }
                    }
                    return service;
                }
            };
            trackers.add(tracker);
            tracker.open();
        }
    }
}
