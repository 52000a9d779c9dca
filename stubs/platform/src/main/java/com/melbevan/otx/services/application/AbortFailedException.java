// Stand-in for the platform's exception when an application cannot be aborted.
package com.melbevan.otx.services.application;

public class AbortFailedException extends Exception {

    public AbortFailedException(String message) {
        super(message);
    }
}
