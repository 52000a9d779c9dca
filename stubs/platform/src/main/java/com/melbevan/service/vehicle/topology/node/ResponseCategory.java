// Stand-in for the platform's category of a module's negative response.
package com.melbevan.service.vehicle.topology.node;

public enum ResponseCategory {
    OTA
}
