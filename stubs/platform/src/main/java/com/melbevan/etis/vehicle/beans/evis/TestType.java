// Stand-in for the platform's DTC test kinds.
package com.melbevan.etis.vehicle.beans.evis;

public enum TestType {
    CMDTC, HISTORIC, MODEA
}
