// Stand-in for the platform's application kinds.
package com.melbevan.etis.vehicle.diagnostics.model;

public enum OTXApplicationType {
    MODULENEUTRAL, COMPLEXTOOL, DATACOLLECTOR
}
