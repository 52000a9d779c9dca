// Stand-in for the platform's notifier exception.
package com.melbevan.otx.services.notifier;

public class NotifierException extends Exception {

    public NotifierException(String message, Throwable cause) {
        super(message, cause);
    }
}
