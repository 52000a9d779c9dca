// Stand-in for the platform's exception raised when raw data cannot be decoded.
package com.melbevan.etis.runtime.services.common.exceptions;

public class DataDecodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataDecodingException(String message) {
        super(message);
    }
}
