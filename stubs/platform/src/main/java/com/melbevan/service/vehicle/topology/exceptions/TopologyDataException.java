// Stand-in for the platform's checked error on reading vehicle topology data.
package com.melbevan.service.vehicle.topology.exceptions;

public class TopologyDataException extends Exception {

    TopologyDataException() {
    }

    public TopologyDataException(String message) {
        super(message);
    }
}
