// Stand-in for the platform's service waiter handed to an asynchronous bundle activator.
package com.melbevan.otx.osgi.utils.async;

public interface Initializer {

    void waitForServices(ServiceWaitCallback callback, Class<?>... services);
}
