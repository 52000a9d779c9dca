// Stand-in for the platform's J2534 protocol ids.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum Protocol {
    ISO15765, ISO15765_PS, CAN, CAN_PS, ETHERNET_NDIS
}
