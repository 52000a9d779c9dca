// Stand-in for the platform's command that hands out the vehicle connection of the registered device connection.
package com.melbevan.otx.services.deviceconnection.command;

import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.otx.command.AbstractCommand;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;
import com.melbevan.otx.services.deviceconnection.exception.VehicleConnectionException;

public class GetVehicleConnection<T extends DeviceConnection>
        extends AbstractCommand<DeviceConnection, VehicleConnection<T>, VehicleConnectionException> {

    private final Class<T> type;

    public GetVehicleConnection(Class<T> type, boolean exclusive) {
        this.type = type;
    }

    @Override
    public VehicleConnection<T> execute(DeviceConnection device) throws VehicleConnectionException {
        if (!type.isInstance(device)) {
            throw new VehicleConnectionException("No " + type.getSimpleName() + " registered");
        }
        return new VehicleConnection<>(type.cast(device));
    }
}
