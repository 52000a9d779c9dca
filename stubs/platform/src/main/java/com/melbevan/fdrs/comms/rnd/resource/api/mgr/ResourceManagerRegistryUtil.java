// Stand-in for the platform's registry of managed resource retrievers; none is managed here.
package com.melbevan.fdrs.comms.rnd.resource.api.mgr;

import com.melbevan.fdrs.comms.rnd.resource.api.ResourceException;

import java.net.URI;

public final class ResourceManagerRegistryUtil {

    private ResourceManagerRegistryUtil() {
    }

    public static Object getManagedResourceRetriever(URI uri) throws ResourceException {
        throw new ResourceException("No managed resource retriever for " + uri);
    }
}
