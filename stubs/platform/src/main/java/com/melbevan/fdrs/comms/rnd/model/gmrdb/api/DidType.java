// Stand-in for the platform's GMRDB DID type; its value is the code 0..3.
package com.melbevan.fdrs.comms.rnd.model.gmrdb.api;

public enum DidType {
    SINGLE_VALUE, PACKETED, BITMAPPED, DYNAMIC;

    public int getValue() {
        return ordinal();
    }
}
