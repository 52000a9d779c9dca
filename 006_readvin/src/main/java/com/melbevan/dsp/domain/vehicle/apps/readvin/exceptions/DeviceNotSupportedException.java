/*
 * Subtype of ReadVinException that adds nothing and only forwards its message and cause to it.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions;

public class DeviceNotSupportedException extends ReadVinException {

    public DeviceNotSupportedException(String message, Exception e) {
        super(message, e);
    }
}
