// Stand-in for the platform's odometer units.
package com.melbevan.etis.vehicle.beans.evis;

public enum OdometerReadingUnitType {
    KM
}
