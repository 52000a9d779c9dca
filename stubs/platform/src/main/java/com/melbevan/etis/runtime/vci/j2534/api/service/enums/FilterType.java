// Stand-in for the platform's J2534 filter types.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum FilterType {
    FLOW_CONTROL_FILTER
}
