// Stand-in for the platform's endpoint of a functional address and the ECUs that answer on it.
package com.melbevan.etis.runtime.vci.j2534.mux.endpoint;

import java.util.List;

public class FunctionalGroup implements Endpoint {
    private final int address;
    private final List<PhysicalNode> responders;

    public FunctionalGroup(int address, List<PhysicalNode> responders) {
        this.address = address;
        this.responders = responders;
    }

    public int getAddress() {
        return address;
    }

    public List<PhysicalNode> getResponders() {
        return responders;
    }
}
