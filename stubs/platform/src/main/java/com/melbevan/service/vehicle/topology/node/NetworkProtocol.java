// Stand-in for the platform's network protocols.
package com.melbevan.service.vehicle.topology.node;

public enum NetworkProtocol {
    CAN, DOIP
}
