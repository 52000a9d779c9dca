// Stand-in for the platform's exception for work that needs online mode.
package com.melbevan.otx.command.exception;

public class OnlineModeRequiredException extends FdrsRuntimeException {

    public OnlineModeRequiredException(String message) {
        super(message);
    }
}
