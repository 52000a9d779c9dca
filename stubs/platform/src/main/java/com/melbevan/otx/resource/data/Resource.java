// Stand-in for the platform's resource: where its content is.
package com.melbevan.otx.resource.data;

import java.net.URI;

public class Resource {

    private final ResourceKey key;
    private final URI uri;

    public Resource(ResourceKey key, URI uri) {
        this.key = key;
        this.uri = uri;
    }

    public ResourceKey getKey() {
        return key;
    }

    public URI getURI() {
        return uri;
    }
}
