// Stand-in for the platform's state of a DID response.
package com.melbevan.service.vehicle.topology.did;

public enum ResponseStateType {
    GOOD
}
