// Stand-in for the platform's VIN bean.
package com.melbevan.etis.vehicle.beans;

public class Vin {

    private final String vin;

    public Vin(String vin) {
        this.vin = vin;
    }

    public String getVin() {
        return vin;
    }
}
