// Stand-in for the platform's value of a DID response (part number, serial number, configuration).
package com.melbevan.service.vehicle.topology.part;

public interface DidResponseMessage {

    String getResponseAsString();
}
