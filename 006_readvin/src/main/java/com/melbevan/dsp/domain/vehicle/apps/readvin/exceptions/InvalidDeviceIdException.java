/*
 * Subtype of ReadVinException that adds nothing and only forwards its message and cause to it.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions;

public class InvalidDeviceIdException extends ReadVinException {

    public InvalidDeviceIdException(String message, Exception e) {
        super(message, e);
    }
}
