// Stand-in for the platform's resolver factory service: reads a master DID list file (URI) into a resolver, once per URI.
package com.melbevan.etis.runtime.mdl.resolver;

import com.melbevan.fdrs.comms.rnd.resolver.api.exceptions.ResolutionException;
import com.melbevan.fdrs.comms.rnd.resolver.mdl2.resolver.RndMdl2Resolver;
import com.melbevan.fdrs.comms.rnd.resource.mdl2.Mdl2ResourceRetriever;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.platform.MasterDidList;

public class MdlResolverFactory {

    private final Map<URI, RndMdl2Resolver> resolvers = new ConcurrentHashMap<>();

    public MdlResolver getResolver(URI uri) throws ResolutionException {
        RndMdl2Resolver resolver = resolvers.get(uri);
        if (resolver == null) {
            try {
                resolver = new RndMdl2Resolver(new Mdl2ResourceRetriever(MasterDidList.read(uri)));
            } catch (IllegalArgumentException e) {
                throw new ResolutionException("Cannot read master DID list " + uri + ": " + e.getMessage());
            }
            resolvers.put(uri, resolver);
        }
        return resolver;
    }
}
