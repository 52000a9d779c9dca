// Stand-in for the platform's J2534 DoIP error flags of a received message.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum DoipErrFlags {
    GD_NO_RESP
}
