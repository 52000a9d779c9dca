// Stand-in for the platform's application manifest: the applications chained to one and the resources it needs.
package com.melbevan.otx.services.application.manifest.model;

import com.melbevan.otx.resource.data.ResourceMetadata;

import java.util.HashSet;
import java.util.Set;

public class ApplicationManifest {

    private ChainedApplications chainedApplications;
    private Set<ResourceMetadata> applicationResources = new HashSet<>();

    public ChainedApplications getChainedApplications() {
        return chainedApplications;
    }

    public Set<ResourceMetadata> getApplicationResources() {
        return applicationResources;
    }
}
