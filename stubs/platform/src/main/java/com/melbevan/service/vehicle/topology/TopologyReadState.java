// Stand-in for the platform's state of a topology read.
package com.melbevan.service.vehicle.topology;

public enum TopologyReadState {
    READ_OK
}
