// Stand-in for the platform's application (diagnostic program) identity, with value equality.
package com.melbevan.otx.services.application.model;

import com.melbevan.etis.vehicle.diagnostics.model.OTXApplicationType;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;

import java.util.Objects;

public class Application {

    private final String procUid;
    private final String moidref;
    private final String version;
    private final OTXApplicationType applicationType;
    private final OTXFunctionType functionType;

    protected Application(String procUid, String moidref, String title, String version,
            OTXApplicationType applicationType, OTXFunctionType functionType) {
        this.procUid = procUid;
        this.moidref = moidref;
        this.version = version;
        this.applicationType = applicationType;
        this.functionType = functionType;
    }

    public String getProcUid() {
        return procUid;
    }

    public String getMoidref() {
        return moidref;
    }

    public boolean isApplicationTypeDataCollector() {
        return applicationType == OTXApplicationType.DATACOLLECTOR;
    }

    public boolean isFunctionTypeDataCollection() {
        return functionType == OTXFunctionType.DATA_COLLECTION;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Application a = (Application) o;
        return Objects.equals(procUid, a.procUid) && Objects.equals(moidref, a.moidref)
                && Objects.equals(version, a.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(procUid, moidref, version);
    }
}
