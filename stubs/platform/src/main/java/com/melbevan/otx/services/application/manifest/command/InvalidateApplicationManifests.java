// Stand-in for the platform's command that drops the cached application manifests; here it only reports.
package com.melbevan.otx.services.application.manifest.command;

import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.application.manifest.ApplicationManifestServiceException;

public class InvalidateApplicationManifests extends AbstractCommand<Void, Void, ApplicationManifestServiceException> {

    @Override
    public Void execute(Void receiver) throws ApplicationManifestServiceException {
        return null;
    }
}
