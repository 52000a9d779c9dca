// Stand-in for the platform's command that gives an application's manifest: here one with nothing chained.
package com.melbevan.otx.services.application.manifest.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.manifest.ApplicationManifestServiceException;
import com.melbevan.otx.services.application.manifest.model.ApplicationManifest;
import com.melbevan.otx.services.application.model.Application;

public class GetApplicationManifest extends AbstractCommand<Void, ApplicationManifest, ApplicationManifestServiceException> {

    public GetApplicationManifest(Application application) {
        // every application gets the same empty manifest
    }

    @Override
    public ApplicationManifest execute(Void receiver) throws ApplicationManifestServiceException {
        return new ApplicationManifest();
    }
}
