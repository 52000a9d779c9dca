// Stand-in for the platform's data of the selected vehicle: manufacturer, vehicle with topology, report data, flags.
package com.melbevan.otx.services.vehicle;

import com.melbevan.etis.vehicle.beans.PhysicalVehicle;
import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.evis.EvisData;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;

public class VehicleData {

    private final VehicleManufacturer vehicleManufacturer;
    private final VehicleProgram vehicleProgram;
    private final PhysicalVehicle vehicle;
    private final boolean doipSupported;
    private final boolean meb;
    private final EvisData evisData = new EvisData();

    public VehicleData(VehicleManufacturer vehicleManufacturer, VehicleProgram vehicleProgram, PhysicalVehicle vehicle,
            boolean doipSupported, boolean meb) {
        this.vehicleManufacturer = vehicleManufacturer;
        this.vehicleProgram = vehicleProgram;
        this.vehicle = vehicle;
        this.doipSupported = doipSupported;
        this.meb = meb;
        vehicle.setEvisData(evisData);
    }

    public VehicleManufacturer getVehicleManufacturer() {
        return vehicleManufacturer;
    }

    public VehicleProgram getVehicleProgram() {
        return vehicleProgram;
    }

    /** VW and JMC vehicles. */
    public boolean isJVVehicle() {
        return vehicleManufacturer == VehicleManufacturer.VW || vehicleManufacturer == VehicleManufacturer.JMC;
    }

    public boolean isJMCVehicle() {
        return vehicleManufacturer == VehicleManufacturer.JMC;
    }

    public boolean isMEBVehicle() {
        return meb;
    }

    /** JV vehicles use the JV DID list. */
    public boolean isJVDLVehicle() {
        return isJVVehicle();
    }

    public boolean isDoIPSupported() {
        return doipSupported;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /** The same vehicle object as getVehicle(): what is written to it is read back from both. */
    public Vehicle getJournaledVehicle() {
        return vehicle;
    }

    public EvisData getEvisData() {
        return evisData;
    }
}
