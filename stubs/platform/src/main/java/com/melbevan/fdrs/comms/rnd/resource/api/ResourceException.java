// Stand-in for the platform's error on reaching a master list resource.
package com.melbevan.fdrs.comms.rnd.resource.api;

public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }
}
