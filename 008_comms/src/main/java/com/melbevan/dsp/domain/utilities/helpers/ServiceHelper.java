package com.melbevan.dsp.domain.utilities.helpers;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services through the bundle context of the bundle holding this class.
 */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    /**
     * The service registered under the given type, or null when none is registered.
     */
    public static <T> T getService(Class<T> type) {
        Bundle bundle = FrameworkUtil.getBundle(ServiceHelper.class);
        if (bundle == null) {
            throw new IllegalStateException("No OSGi framework is running");
        }
        BundleContext context = bundle.getBundleContext();
        ServiceReference<T> reference = context.getServiceReference(type);
        if (reference == null) {
            return null;
        }
        try {
            return context.getService(reference);
        } finally {
            context.ungetService(reference);
        }
    }
}
