// Stand-in for the platform's gateway kinds of a node.
package com.melbevan.service.vehicle.topology.node;

public enum GatewayType {
    NONE, TRUE_GW
}
