// Stand-in for the platform's key of a resource: its type and uid (a name or a VIN), with language and country.
package com.melbevan.otx.resource.data;

public class ResourceKey {

    private final ResourceType type;
    private final String uid;
    private final String language;
    private final String country;
    private boolean overrideResource;

    public ResourceKey(ResourceType type, String name) {
        this(type, name, null, null);
    }

    public ResourceKey(ResourceType type, String vin, String language, String country) {
        this.type = type;
        this.uid = vin;
        this.language = language;
        this.country = country;
    }

    public ResourceType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public boolean isOverrideResource() {
        return overrideResource;
    }

    public void setOverrideResource(boolean overrideResource) {
        this.overrideResource = overrideResource;
    }
}
