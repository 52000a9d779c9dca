// Stand-in for the platform's description of a resource: its key and version.
package com.melbevan.otx.resource.data;

public class ResourceMetadata {

    private final ResourceKey resourceKey;
    private final String version;

    public ResourceMetadata(ResourceKey resourceKey, String version) {
        this.resourceKey = resourceKey;
        this.version = version;
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public String getVersion() {
        return version;
    }
}
