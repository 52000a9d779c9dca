// Stand-in for the platform's command that stops the download of favourite applications; here it only reports.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;

public class AbortDownloadingFavoriteApplications extends AbstractCommand<Void, Void, RuntimeException> {

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
