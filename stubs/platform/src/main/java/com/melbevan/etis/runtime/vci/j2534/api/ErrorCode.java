// Stand-in for the platform's J2534 error codes (values as SAE J2534-1 defines them).
package com.melbevan.etis.runtime.vci.j2534.api;

public enum ErrorCode {
    ERR_NOT_SUPPORTED(0x01),
    ERR_INVALID_CHANNEL_ID(0x02),
    ERR_DEVICE_NOT_CONNECTED(0x08),
    ERR_TIMEOUT(0x09),
    ERR_INVALID_MSG(0x0A),
    ERR_INVALID_FILTER_ID(0x16),
    ERR_INVALID_DEVICE_ID(0x1A);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
