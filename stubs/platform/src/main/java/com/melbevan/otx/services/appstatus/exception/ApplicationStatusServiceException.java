// Stand-in for the platform's application status service exception.
package com.melbevan.otx.services.appstatus.exception;

public class ApplicationStatusServiceException extends Exception {
}
