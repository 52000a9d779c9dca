// Stand-in for the platform's vehicle network names.
package com.melbevan.service.vehicle.topology.node;

public enum NetworkType {
    HS1, HS2, HS3, MS1, DOIP, HS_CAN, MS_CAN
}
