// Stand-in for the platform's base runtime exception.
package com.melbevan.otx.command.exception;

public class FdrsRuntimeException extends RuntimeException {

    public FdrsRuntimeException(String message) {
        super(message);
    }

    public FdrsRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public FdrsRuntimeException(Throwable cause) {
        super(cause);
    }
}
