// Stand-in for the platform's vehicle connection: holds the device connection in use.
package com.melbevan.otx.services.deviceconnection;

import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;

public class VehicleConnection<T extends DeviceConnection> {

    private final T deviceConnection;

    public VehicleConnection(T deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    public T getDeviceConnection() {
        return deviceConnection;
    }
}
