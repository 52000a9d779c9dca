// Stand-in for the platform's J2534 channel: filters, reads and writes on one network.
package com.melbevan.etis.runtime.vci.j2534.api.service;

import com.melbevan.etis.runtime.utils.io.Buffer;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.FilterType;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;

public interface Channel {
    Protocol getProtocol();

    MessageFilter startFilter(FilterType type, PassThruMsg mask, PassThruMsg pattern, PassThruMsg flow) throws J2534Exception;

    /** Puts received messages into the buffer from its position on and returns how many. */
    int readMsgs(Buffer<PassThruMsg> buffer, long timeout) throws J2534Exception;

    int writeMsgs(Buffer<PassThruMsg> buffer, long timeout) throws J2534Exception;

    void disconnect() throws J2534Exception;
}
