// Stand-in for the platform's list of applications chained in a manifest.
package com.melbevan.otx.services.application.manifest.model;

import java.util.ArrayList;
import java.util.List;

public class ChainedApplications {

    private List<ChainedApplication> chainedApplications = new ArrayList<>();

    public List<ChainedApplication> getChainedApplications() {
        return chainedApplications;
    }
}
