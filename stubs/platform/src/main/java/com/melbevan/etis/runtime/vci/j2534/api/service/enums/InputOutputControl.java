// Stand-in for the platform's J2534 ioctl ids.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum InputOutputControl {
    SET_CONFIG
}
