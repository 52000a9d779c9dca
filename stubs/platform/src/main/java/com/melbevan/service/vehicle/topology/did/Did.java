// Stand-in for the platform's DID definition of a topology node.
package com.melbevan.service.vehicle.topology.did;

public interface Did {

    /** Hex identifier, e.g. "F188" or "E21X". */
    String getIdentifier();

    int getIdentifierInt();

    boolean isConfig();

    DidType getDidType();

    /** "ASCII", "HEX" or "UNKNOWN". */
    String getDidFormat();
}
