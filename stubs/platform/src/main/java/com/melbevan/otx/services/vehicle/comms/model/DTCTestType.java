// Stand-in for the platform's DTC test type: selects the SELF_TEST_<name> module parameter.
package com.melbevan.otx.services.vehicle.comms.model;

public enum DTCTestType {
    CMDTC, KOEO, KOER
}
