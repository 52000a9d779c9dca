// Stand-in for the platform's resolver of a master DID list (MDL2): hands out its retriever.
package com.melbevan.fdrs.comms.rnd.resolver.mdl2.resolver;

import com.melbevan.etis.runtime.mdl.resolver.MdlResolver;
import com.melbevan.fdrs.comms.rnd.resource.mdl2.Mdl2ResourceRetriever;

public class RndMdl2Resolver implements MdlResolver {

    private final Mdl2ResourceRetriever retriever;

    public RndMdl2Resolver(Mdl2ResourceRetriever retriever) {
        this.retriever = retriever;
    }

    public Mdl2ResourceRetriever getResource() {
        return retriever;
    }
}
