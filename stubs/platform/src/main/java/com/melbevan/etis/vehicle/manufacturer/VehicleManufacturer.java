// Stand-in for the platform's vehicle manufacturers, with the look-up from a VIN's manufacturer code.
package com.melbevan.etis.vehicle.manufacturer;

import com.melbevan.etis.vehicle.beans.Vin;

public enum VehicleManufacturer {
    FORD, LINCOLN, VW, JMC;

    /** By the world manufacturer identifier (first three characters); unknown codes give FORD if defaultToFord, else null. */
    public static VehicleManufacturer fromVin(Vin vin, boolean defaultToFord) {
        String wmi = vin == null || vin.getVin() == null ? "" : vin.getVin().toUpperCase();
        if (wmi.startsWith("LEF")) {
            return JMC;
        }
        if (wmi.startsWith("WV") || wmi.startsWith("1VW") || wmi.startsWith("3VW")) {
            return VW;
        }
        if (wmi.matches("[1235]L[NMJ].*")) {
            return LINCOLN;
        }
        if (wmi.matches("([1-3]F|WF|MAJ|NM0|6FP).*")) {
            return FORD;
        }
        return defaultToFord ? FORD : null;
    }
}
