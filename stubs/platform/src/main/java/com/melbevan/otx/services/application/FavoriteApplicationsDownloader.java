// Stand-in for the platform's favourite applications downloader service.
package com.melbevan.otx.services.application;

public interface FavoriteApplicationsDownloader {

    void waitForDownloadComplete();
}
