/*
 * Common runtime parent of this package's exceptions, passing message and cause up to
 * FdrsRuntimeException and fixing a serialization version.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions;

import com.melbevan.otx.command.exception.FdrsRuntimeException;

public class ReadVinException extends FdrsRuntimeException {

    private static final long serialVersionUID = 5147085434377827850L;

    public ReadVinException(String message, Exception e) {
        super(message, e);
    }
}
