// Stand-in for the platform's J2534 failure; its message names the exception type and the error code.
package com.melbevan.etis.runtime.vci.j2534.api;

public class J2534Exception extends Exception {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public J2534Exception(ErrorCode errorCode) {
        super("J2534Exception " + errorCode.name());
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode.getCode();
    }

    public ErrorCode getEquivalentErrorCode() {
        return errorCode;
    }
}
