// Stand-in for the platform's vehicle programs.
package com.melbevan.etis.vehicle.manufacturer;

public enum VehicleProgram {
    JMC_V837
}
