// Stand-in for the platform's VIN reader interface.
package com.melbevan.otx.services.deviceconnection;

public interface ReadVinHelper {

    String readVinFromVehicle();

    String readVinFromVehicle(VehicleConnection<?> vehicleConnection);

    String readVinFromVehicle(VehicleConnection<?> vehicleConnection, String vinToCompare);
}
