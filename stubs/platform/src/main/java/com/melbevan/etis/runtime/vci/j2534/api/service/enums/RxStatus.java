// Stand-in for the platform's J2534 receive status flags.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum RxStatus {
    TX_DONE, START_OF_MESSAGE, TX_MSG_TYPE, CAN_29BIT_ID
}
