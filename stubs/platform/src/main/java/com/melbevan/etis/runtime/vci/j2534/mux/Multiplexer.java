// Stand-in for the platform's multiplexer: hands out the physical channel matching some requirements.
package com.melbevan.etis.runtime.vci.j2534.mux;

public interface Multiplexer {
    PhysicalChannel getPhysicalChannel(VciChannelRequirements requirements);
}
