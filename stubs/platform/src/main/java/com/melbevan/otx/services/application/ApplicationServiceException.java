// Stand-in for the platform's application service exception.
package com.melbevan.otx.services.application;

public class ApplicationServiceException extends Exception {

    public ApplicationServiceException(String message) {
        super(message);
    }
}
