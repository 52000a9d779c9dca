// Stand-in for the platform's logical channel to one ECU or a functional group, with its receive queue.
package com.melbevan.etis.runtime.vci.j2534.mux;

import com.melbevan.etis.runtime.services.common.exceptions.VciDeviceException;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;

public interface LogicalChannel {
    void setDoIPGatewayAddress(int gatewayAddress);

    void addFunctionalResponseNode(int testerAddress, int ecuAddress);

    void enque(PassThruMsg message, long timeout, long p2, long p2Star, long maxWait);

    MessageQueue getReceiveQueue();

    void close() throws VciDeviceException;
}
