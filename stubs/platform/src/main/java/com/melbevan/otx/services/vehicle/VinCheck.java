// Stand-in for the platform's VIN check service interface (implemented by the project).
package com.melbevan.otx.services.vehicle;

public interface VinCheck {

    void performReadAndCompareVin(String vin);

    boolean isVinCheckMandatory();

    void setVinCheckRequired(boolean vinCheckRequired);
}
