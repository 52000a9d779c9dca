// Stand-in for the platform's endpoint of one ECU and the tester; callers pass the two addresses in either order.
package com.melbevan.etis.runtime.vci.j2534.mux.endpoint;

public class PhysicalNode implements Endpoint {
    private final int first;
    private final int second;

    public PhysicalNode(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
