// Stand-in for the platform's diagnostic connector names.
package com.melbevan.service.vehicle.topology.node;

public enum DLCName {
    SAE_J1962
}
