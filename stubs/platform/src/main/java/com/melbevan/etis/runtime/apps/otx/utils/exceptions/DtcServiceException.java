// Stand-in for the platform's DTC service exception.
package com.melbevan.etis.runtime.apps.otx.utils.exceptions;

public class DtcServiceException extends Exception {

    public DtcServiceException(String message) {
        super(message);
    }

    public DtcServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
