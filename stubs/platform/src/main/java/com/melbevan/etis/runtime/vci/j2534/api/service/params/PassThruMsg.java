// Stand-in for the platform's J2534 message.
package com.melbevan.etis.runtime.vci.j2534.api.service.params;

import com.melbevan.etis.runtime.vci.j2534.api.service.enums.MessageType;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.RxStatus;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.TxFlags;

public interface PassThruMsg {
    Protocol getProtocol();

    FlagSet<RxStatus> getRxStatus();

    FlagSet<TxFlags> getTxFlags();

    /** Exactly the message's data bytes. */
    byte[] getData();

    long getTimestampLong();

    String doRender();

    String doRender(MessageType type);
}
