package com.melbevan.dsp.domain.vehicle.apps.vehicleid.exception;

import com.melbevan.otx.command.exception.FdrsRuntimeException;

/**
 * An exception fired when a manifest update error occurs.
 */
public class ManifestUpdateException extends FdrsRuntimeException {

    /**
     * Instantiates a new Manifest Update Exception.
     *
     * @param cause the cause
     */
    public ManifestUpdateException(final Throwable cause) {
        // Carries only the cause; any message is left to the superclass.
        super(cause);
    }
}
