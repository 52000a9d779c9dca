// Stand-in for the platform's tester access interface: which DLC pins, network and rate reach a node.
package com.melbevan.service.vehicle.topology.node;

import java.util.Set;

public interface TesterAccessInterface {

    Set<Integer> getPins();

    NetworkType getNetworkType();

    NetworkProtocol getNetworkProtocol();

    /** In kbit/s. */
    Double getNetworkDataRate();
}
