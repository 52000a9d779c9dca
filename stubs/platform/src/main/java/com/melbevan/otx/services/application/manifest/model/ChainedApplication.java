// Stand-in for the platform's application chained in a manifest.
package com.melbevan.otx.services.application.manifest.model;

import com.melbevan.etis.vehicle.diagnostics.model.OTXApplicationType;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;

public class ChainedApplication {

    private String procUid;
    private OTXApplicationType applicationType;
    private OTXFunctionType functionType;

    public String getProcUid() {
        return procUid;
    }

    public OTXApplicationType getApplicationType() {
        return applicationType;
    }

    public OTXFunctionType getFunctionType() {
        return functionType;
    }
}
