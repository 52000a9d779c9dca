// Stand-in for the platform's key of a resource: its type and uid (a name or a VIN), with language and country.
package com.melbevan.otx.resource.data;

public class ResourceKey {

    private final ResourceType type;
    private final String uid;
    private boolean overrideResource;

    public ResourceKey(ResourceType type, String name) {
        this(type, name, null, null);
    }

    public ResourceKey(ResourceType type, String vin, String language, String country) {
        this.type = type;
        this.uid = vin;
    }

    public ResourceType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public void setOverrideResource(boolean overrideResource) {
        this.overrideResource = overrideResource;
    }
}
