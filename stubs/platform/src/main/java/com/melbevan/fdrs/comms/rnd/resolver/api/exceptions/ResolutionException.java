// Stand-in for the platform's error on resolving a master list resource.
package com.melbevan.fdrs.comms.rnd.resolver.api.exceptions;

public class ResolutionException extends Exception {

    public ResolutionException(String message) {
        super(message);
    }
}
