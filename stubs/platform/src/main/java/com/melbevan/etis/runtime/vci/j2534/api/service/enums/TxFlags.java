// Stand-in for the platform's J2534 transmit flags.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum TxFlags {
    ISO15765_FRAME_PAD, CAN_29BIT_ID
}
