// Stand-in for the platform's application manifest service exception.
package com.melbevan.otx.services.application.manifest;

public class ApplicationManifestServiceException extends Exception {
}
