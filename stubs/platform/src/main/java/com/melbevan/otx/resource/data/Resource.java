// Stand-in for the platform's resource: where its content is.
package com.melbevan.otx.resource.data;

import java.net.URI;

public class Resource {

    private final URI uri;

    public Resource(ResourceKey key, URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }
}
