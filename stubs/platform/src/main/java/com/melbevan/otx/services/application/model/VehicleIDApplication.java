// Stand-in for the platform's application that takes part in vehicle identification.
package com.melbevan.otx.services.application.model;

import com.melbevan.etis.vehicle.diagnostics.model.OTXApplicationType;
import com.melbevan.etis.vehicle.diagnostics.model.OTXFunctionType;

public class VehicleIDApplication extends Application {

    VehicleIDApplication(String procUid, String moidref, String title, String version,
            OTXApplicationType applicationType, OTXFunctionType functionType) {
        super(procUid, moidref, title, version, applicationType, functionType);
    }
}
