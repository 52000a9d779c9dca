// Stand-in for the platform's J2534 message directions, used when rendering.
package com.melbevan.etis.runtime.vci.j2534.api.service.enums;

public enum MessageType {
    TxMessage, RxMessage
}
