// Stand-in for the platform's key of an application's manifest; its uid is the application's program id.
package com.melbevan.otx.resource.data;

public class ApplicationManifestResourceKey extends ResourceKey {

    public ApplicationManifestResourceKey(String procUid, String version, String vin, String language,
            String country) {
        super(ResourceType.APPLICATION_MANIFEST, procUid, language, country);
    }
}
