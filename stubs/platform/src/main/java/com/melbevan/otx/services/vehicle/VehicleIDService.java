// Stand-in for the platform's vehicle identification service interface (implemented by the project).
package com.melbevan.otx.services.vehicle;

import com.melbevan.otx.services.vehicle.exception.VehicleIDServiceException;
import com.melbevan.otx.services.vehicle.template.VehicleTemplate;

import java.util.Date;

public interface VehicleIDService {

    enum NetworkTestMode { LIGHT, FULL, SOFTWARE_UPDATE }

    void performVehicleIDProcess(String vin, boolean forceNetworkTestToRun, boolean requestToolListDuringNetworkTest,
                                 boolean forceFullNetworkTest) throws VehicleIDServiceException;

    void performVehicleIDProcess(String vin, NetworkTestMode networkTestMode) throws VehicleIDServiceException;

    void performVehicleIDProcess(VehicleTemplate vehicleTemplate, boolean forceNetworkTestToRun, boolean forceFullNetworkTest);

    void performVehicleIDProcess(VehicleTemplate vehicleTemplate, NetworkTestMode networkTestMode) throws VehicleIDServiceException;

    boolean runVehicleIDApplications(boolean forceNetworkTestToRun, boolean refreshVehicleData, boolean forceFullNetworkTest)
            throws VehicleIDServiceException;

    boolean runVehicleIDApplications(boolean refreshVehicleData, NetworkTestMode networkTestMode) throws VehicleIDServiceException;

    void ensureVirtualNetwork();

    Date getLastRunNetworkTest(String vin);

    void cancelVehicleIDProcess();
}
