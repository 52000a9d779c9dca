// Stand-in for the platform's builder of applications.
package com.melbevan.otx.services.application.model;

import com.melbevan.etis.vehicle.diagnostics.model.OTXApplicationType;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;

public class ApplicationBuilder {

    private final String procUid;
    private final String moidref;
    private String title;
    private String version;
    private OTXApplicationType applicationType;
    private OTXFunctionType functionType;

    /**
     * @param procUid the program id
     * @param name the display name (not kept)
     * @param moidref the reference of the program's module description
     */
    public ApplicationBuilder(String procUid, String name, String moidref) {
        this.procUid = procUid;
        this.moidref = moidref;
    }

    public ApplicationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ApplicationBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public ApplicationBuilder setApplicationType(OTXApplicationType applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public ApplicationBuilder setFunctionType(OTXFunctionType functionType) {
        this.functionType = functionType;
        return this;
    }

    public Application buildComplexToolApplication() {
        return new Application(procUid, moidref, title, version, OTXApplicationType.COMPLEXTOOL, functionType);
    }

    public Application buildModuleNeutralApplication() {
        return new Application(procUid, moidref, title, version, OTXApplicationType.MODULENEUTRAL, functionType);
    }

    public VehicleIDApplication buildVehicleIDApplication() {
        return new VehicleIDApplication(procUid, moidref, title, version, applicationType, functionType);
    }
}
