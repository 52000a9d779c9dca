// Stand-in for the platform's command that downloads the user's favourite applications; here it only reports.
package com.melbevan.otx.services.application.command;

import com.melbevan.otx.command.AbstractCommand;

public class StartDownloadingFavoriteApplications extends AbstractCommand<Void, Void, RuntimeException> {

    public StartDownloadingFavoriteApplications() {
        // a full download
    }

    public StartDownloadingFavoriteApplications(boolean predownload) {
        // a predownload is reported the same way
    }

    @Override
    public Void execute(Void receiver) {
        return null;
    }
}
