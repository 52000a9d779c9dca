// Stand-in for the platform's DTC kinds.
package com.melbevan.etis.vehicle.beans.evis;

public enum DTCType {
    CMDTC, HISTORICAL, PERM, MODE2, ON_DEMAND
}
