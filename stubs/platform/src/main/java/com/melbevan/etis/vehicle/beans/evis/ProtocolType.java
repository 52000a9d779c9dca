// Stand-in for the platform's diagnostic protocol of a report record.
package com.melbevan.etis.vehicle.beans.evis;

public enum ProtocolType {
    GGDS, GDS;

    /** By specification category name: GDS gives GDS, every GGDS family name gives GGDS, others null. */
    public static ProtocolType fromValue(String value) {
        if (value == null) {
            return null;
        }
        if (value.equals("GDS")) {
            return GDS;
        }
        return value.endsWith("GGDS") || value.contains("GGDS_") ? GGDS : null;
    }
}
