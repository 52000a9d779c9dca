// Stand-in for the platform's unchecked resource service error.
package com.melbevan.otx.resource.exception;

public class ResourceException extends RuntimeException {

    public ResourceException(String message) {
        super(message);
    }
}
