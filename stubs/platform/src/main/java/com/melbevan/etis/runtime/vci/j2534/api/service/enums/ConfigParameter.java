// Stand-in for the platform's J2534 configuration parameters.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum ConfigParameter {
    J1962_PINS
}
