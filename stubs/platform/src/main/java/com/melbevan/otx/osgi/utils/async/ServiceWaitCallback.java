// Stand-in for the platform's callback run once every awaited service is registered.
package com.melbevan.otx.osgi.utils.async;

import java.util.Map;

import org.osgi.framework.BundleContext;

public interface ServiceWaitCallback {

    @SuppressWarnings("rawtypes")
    void servicesAvailable(Map<Class, Object> services, BundleContext context) throws Exception;
}
