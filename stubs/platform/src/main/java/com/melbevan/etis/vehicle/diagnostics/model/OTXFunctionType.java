// Stand-in for the platform's application function kinds.
package com.melbevan.etis.vehicle.diagnostics.model;

public enum OTXFunctionType {
    DATA_COLLECTION
}
