// Stand-in for the platform's description of a resource: its key and version.
package com.melbevan.otx.resource.data;

public class ResourceMetadata {

    public ResourceKey getResourceKey() {
        return null;
    }

    public String getVersion() {
        return null;
    }
}
